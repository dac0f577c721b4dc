/*
 * Turns an inferred-type constraint model and a type hierarchy into refactoring changes.
 * calculateChanges runs the stages in order: it can replace declared types with their newly
 * inferred types, then it generates the new types' compilation units, then it edits the super
 * types of modified existing types, and finally it hands each per-unit rewrite to a change manager
 * and validates the files. All AST edits share one CompilationUnitRewrite per compilation unit
 * through unitToRewrite, so edits from different stages to the same unit end up in a single
 * change. getAllChanges then combines those text changes with the creation changes for the new
 * units.
 */
package org.alviNex.inferType3.internal.manipulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WildcardType;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.internal.corext.dom.NodeFinder;
import org.eclipse.jdt.internal.corext.refactoring.Checks;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringCoreMessages;
import org.eclipse.jdt.internal.corext.refactoring.changes.CreateCompilationUnitChange;
import org.eclipse.jdt.internal.corext.refactoring.structure.ASTNodeSearchUtil;
import org.eclipse.jdt.internal.corext.refactoring.structure.CompilationUnitRewrite;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.CompilationUnitRange;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraintVariable;
import org.eclipse.jdt.internal.corext.refactoring.util.ResourceUtil;
import org.eclipse.jdt.internal.corext.refactoring.util.TextEditBasedChangeManager;
import org.eclipse.ltk.core.refactoring.CategorizedTextEditGroup;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.GroupCategory;
import org.eclipse.ltk.core.refactoring.GroupCategorySet;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextEditBasedChange;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.NewTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;
import org.alviNex.inferType3.internal.util.Cache;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

@SuppressWarnings("restriction")
public class Manipulation
{    
  /**
   * Category id shared by every edit group created here, so all edits are listed under the same
   * "Infer Type" category.
   */
  private static final String ID_INFER_TYPE= "org.alviNex.inferType3.internal";  //$NON-NLS-1$
  private static final GroupCategorySet SET_INFER_TYPE = new GroupCategorySet(new GroupCategory(ID_INFER_TYPE, "Infer Type", //$NON-NLS-1$
      "Infer Type")); //$NON-NLS-1$
  
  private SelectedElement selectedElement;
  private TypeHierarchy typeHierarchy;
  private InferTypeConstraintsModel model;
  
  /**
   * Creation changes for new compilation units, filled by introduceTypes and appended after the
   * text changes in getAllChanges.
   */
  private List<Change> newCuChanges = new ArrayList<Change>();
  /**
   * Receives one text change per rewritten unit at the end of calculateChanges, and supplies the
   * files checked by validateModifiesFiles.
   */
  private TextEditBasedChangeManager manager= new TextEditBasedChangeManager();
  
  /**
   * Keeps exactly one rewrite per unit; entries are created lazily by getCompilationUnitRewrite
   * and turned into changes only after every stage has run.
   */
  private Map<ICompilationUnit, CompilationUnitRewrite> unitToRewrite= new HashMap<ICompilationUnit, CompilationUnitRewrite>();
  
  /**
   * Counts only the type nodes replaced in rewriteDeclarationElements; hierarchy edits and new
   * units are not counted.
   */
  private int numberOfChanges = 0;
  
  public Manipulation(InferTypeConstraintsModel model, TypeHierarchy typeHierarchy, SelectedElement selectedElement)
  {
    this.model = model;
    this.typeHierarchy = typeHierarchy;
    this.selectedElement = selectedElement;
  }
  /**
   * Both result and pm must be non-null. redeclareDEs decides whether declaration elements are
   * retyped, and validationContext is passed on to Checks.validateModifiesFiles.
   */
  public final void calculateChanges(final IProgressMonitor pm, final RefactoringStatus result, boolean redeclareDEs, Object validationContext) throws JavaModelException, CoreException, InternalCalculationException 
  {
    Assert.isNotNull(result);
    Assert.isNotNull(pm);
    try
    {
      // 85 ticks in all: 65 go to the declaration rewrite, then 10 after introducing types and 10
      // after the hierarchy rewrite. When redeclareDEs is false, the 65 ticks are never reported.
      pm.beginTask("", 85); //$NON-NLS-1$
      pm.setTaskName("Creating changes"); //$NON-NLS-1$
      IJavaProject project = this.selectedElement.getBinding().getJavaElement().getJavaProject();
      if(redeclareDEs)
      {
        rewriteDeclarationElements(this.model, result, new SubProgressMonitor(pm, 65));
      }
      // Each later stage is skipped once a fatal error exists. addError only records a non-fatal
      // error, so errors from the earlier stages do not stop the later ones.
      if(!result.hasFatalError())
      {
        introduceTypes(result);  
      }
      pm.worked(10);
      if(!result.hasFatalError())
      {
        rewriteHierarchy(project, result); 
      }
      pm.worked(10);
      if(!result.hasFatalError())
      {
        // This must follow every stage that edits a rewrite, because createChange captures only
        // the edits recorded so far.
        for (CompilationUnitRewrite rewrite : this.unitToRewrite.values())
        {
          try
          {
            manager.manage(rewrite.getCu(), rewrite.createChange());  
          }
          catch(Exception e)
          {
            // A failure for one unit is recorded as a non-fatal error, and the loop goes on with
            // the other units.
            result.addError("Could not manage all rewrites");
          }
          
        }
      }
      if(!result.hasFatalError())
      {
        // Only the units held by the manager are validated; the new units in newCuChanges are not
        // part of this check.
        RefactoringStatus validateEdit = Checks.validateModifiesFiles(ResourceUtil.getFiles(this.manager.getAllCompilationUnits()), validationContext, null);
        if (!validateEdit.isOK()) 
        {
          result.merge(validateEdit);
        }
      }
    }
    finally 
    {
      pm.done();
    }
  }

  public Change getAllChanges() throws JavaModelException
  {
    CompositeChange compositeChange = new CompositeChange("Infer Type"); //$NON-NLS-1$
    
    TextEditBasedChange[] changes= this.manager.getAllChanges();
    // Guards against a null or empty result, so an empty composite is returned when nothing was
    // rewritten.
    if (changes != null && changes.length != 0) 
    {
      compositeChange.addAll(changes);
    }
    if(this.newCuChanges.size() > 0)
    {
      compositeChange.addAll(this.newCuChanges.toArray(new Change[this.newCuChanges.size()]));  
    }
    // Cache is notified only when at least one change, text-based or unit creation, exists.
    if(compositeChange.getChildren().length > 0)
    {
      Cache.changesMade();
    }
    
    return compositeChange;
  }
  
  /**
   * For each constraint variable that has a new type, finds the type node in the source and
   * replaces it with a node for the new type. An ElementVariable stands for a type argument: its
   * chain of parents is walked up to the root declaration variable, and then the code descends
   * through the nested type arguments. The model parameter shadows the field of the same name.
   */
  private void rewriteDeclarationElements(InferTypeConstraintsModel model, RefactoringStatus status, IProgressMonitor pm) throws CoreException
  {
    try
    {
      pm.beginTask("", 300); //$NON-NLS-1$
      pm.setTaskName("Creating changes"); //$NON-NLS-1$
      IProgressMonitor subMonitor = new SubProgressMonitor(pm, 10 + 110 + 200);
      try
      {
        for(ConstraintVariable2 baseVar : model.getConstraintVariables())
        {
          TCType ctNew = InferTypeConstraintsModel.getNewType(baseVar);
          if(ctNew!=null)
          {
            if(baseVar instanceof ElementVariable)
            {
              // After the loop, the top of the stack is the element variable next to the root, so
              // popping descends from the outermost type argument inward. Example: for Map<String,
              // List<Foo>> with baseVar on Foo, baseVar is pushed first and its parent (Map's
              // value) second. Popping the parent selects List<Foo>, and popping baseVar then
              // selects Foo.
              Stack<ElementVariable> parents = new Stack<ElementVariable>();
              ConstraintVariable2 currentVar = baseVar;
              
              while(currentVar instanceof ElementVariable)
              {
                parents.push((ElementVariable) currentVar);
                currentVar = ((ElementVariable) currentVar).getParentConstraintVariable();
              }
              
              if(currentVar instanceof ITypeConstraintVariable)
              {
                CompilationUnitRange range= ((ITypeConstraintVariable) currentVar).getRange();
                ICompilationUnit cu= range.getCompilationUnit();
                CompilationUnitRewrite rewrite= getCompilationUnitRewrite(cu);
                ASTNode node= NodeFinder.perform(rewrite.getRoot(), range.getSourceRange());
                // An element variable whose root node is not parameterized (for example a raw
                // type) is skipped.
                if(node != null && (node instanceof ParameterizedType))
                {
                  // The descent stops early when a type argument is missing or is not itself
                  // parameterized; parents then stays non-empty and nothing is replaced.
                  while(!parents.isEmpty() && node != null && (node instanceof ParameterizedType))
                  {
                    ParameterizedType parameterizedType = (ParameterizedType) node;
                    List arguments = parameterizedType.typeArguments();
                    ElementVariable varParent = parents.pop();
                    node = getParameterNode(parameterizedType, arguments, varParent);
                  }                  
                  // A replacement happens only when the whole parent chain was consumed, so the
                  // node is the exact argument for baseVar.
                  if(node != null && parents.isEmpty())
                  {
                    // "? extends Foo" becomes Foo, and Foo[][] becomes Foo, so only the named type
                    // is replaced while the wildcard and the dimensions stay. An unbounded
                    // wildcard has a null bound and is skipped.
                    if(node instanceof WildcardType)
                      node = ((WildcardType)node).getBound();
                    if(node instanceof ArrayType)
                      node = ((ArrayType)node).getElementType();
                    if(node == null)
                    {
                      continue;
                    }
                    
                    this.numberOfChanges++;
                    // Registering the old node lets imports used only by that node be removed.
                    rewrite.getImportRemover().registerRemovedNode(node);
                    // The new node's signature is derived from the variable's original type, so
                    // that type's shape can carry over to the replacement.
                    rewrite.getASTRewrite().replace(node, createCorrespondingNode(rewrite, ctNew, baseVar.getType()),
                        rewrite.createCategorizedGroupDescription("Update type occurences", SET_INFER_TYPE)); //$NON-NLS-1$
                  }
                }
              }
            }
            else if(baseVar instanceof ITypeConstraintVariable)
            {
              // Here the variable's own range is the type node itself, so no type-argument descent
              // is needed.
              CompilationUnitRange range= ((ITypeConstraintVariable) baseVar).getRange();
              ICompilationUnit cu= range.getCompilationUnit();
              CompilationUnitRewrite rewrite= getCompilationUnitRewrite(cu);
              ASTNode node= NodeFinder.perform(rewrite.getRoot(), range.getSourceRange());
              if(node instanceof WildcardType)
                node = ((WildcardType)node).getBound();
              if(node instanceof ArrayType)
                node = ((ArrayType)node).getElementType();
              // Null when NodeFinder found no node or the wildcard is unbounded.
              if(node == null)
                continue;
              
              this.numberOfChanges++;
              
              rewrite.getImportRemover().registerRemovedNode(node);
              rewrite.getASTRewrite().replace(node, createCorrespondingNode(rewrite, ctNew, baseVar.getType()),
                  rewrite.createCategorizedGroupDescription("Update type occurences", SET_INFER_TYPE)); //$NON-NLS-1$
            }
          }
        }
      }
      finally
      {
        subMonitor.done();
      }
    }
    finally 
    {
      pm.done();
    }
  }
  /**
   * Matches the element variable's type variable key against the type parameters of the generic
   * declaration, and returns the argument at the same position. Example: for Map<K,V> with the key
   * of V, i is 1 and the second argument is returned. Returns null when no parameter matches, and
   * relies on resolveBinding returning a binding.
   */
  private ASTNode getParameterNode(ParameterizedType parameterizedType, List arguments, ElementVariable varParent)
  {
    ASTNode node = null;
    ITypeBinding tb = parameterizedType.resolveBinding();
    ITypeBinding decl = tb.getTypeDeclaration();
    ITypeBinding[] parms = decl.getTypeParameters();
    for(int i = 0; i < parms.length; i++)
    {
      if(parms[i].getKey().equals(varParent.getTypeVariableKey()))
      {
        node = (ASTNode) arguments.get(i);
        if(node instanceof WildcardType)
          node = ((WildcardType)node).getBound();
        if(node instanceof ArrayType)
          node = ((ArrayType)node).getElementType();
        break;
      }
    }
    return node;
  }
  private CompilationUnitRewrite getCompilationUnitRewrite(ICompilationUnit cu)
  {
    CompilationUnitRewrite rewrite = this.unitToRewrite.get(cu);
    if(rewrite == null)
    {
      rewrite= new CompilationUnitRewrite(cu);
      this.unitToRewrite.put(cu, rewrite); 
    }
    return rewrite;
  }
  /**
   * Asks the new type for a signature adapted to the original type. addImportFromSignature records
   * any imports it needs and returns the type node to insert.
   */
  private static ASTNode createCorrespondingNode(CompilationUnitRewrite rewrite, TCType toNode, TType originalType)
  {
    String signature = toNode.getSignature(originalType);
    return rewrite.getImportRewrite().addImportFromSignature(signature, rewrite.getAST());
  }
  
  
  
  /**
   * Generates every new type, lets BindingUpdater adjust method bindings against the shared
   * rewrites, and regenerates all types when it reports true. Each type's project comes from its
   * base type binding, which may differ from the project of the selection.
   */
  private void introduceTypes(RefactoringStatus status) throws CoreException, InternalCalculationException
  {
    List<TypeCreator> creators = new ArrayList<TypeCreator>();
    for(NewTCType newType : this.typeHierarchy.getNewTypes())
    {
      TypeCreator creator = new TypeCreator(newType, newType.getBaseTypeBinding().getJavaElement().getJavaProject());
      creator.createTheType();
      creators.add(creator);
    }
    
    
    IJavaProject project = this.selectedElement.getBinding().getJavaElement().getJavaProject();
    boolean result = BindingUpdater.updateMethodBindings(creators, this.typeHierarchy, project, this.unitToRewrite);
    
    if(result)
    {
      for(TypeCreator creator : creators)
      {
        creator.createTheType();
      }  
    }
    
    IFile thisFile = ResourceUtil.getFile(this.selectedElement.getCompilationUnit());
    for(TypeCreator creator : creators)
    {
      // Every creation change uses the charset of the selected element's file, read with
      // getCharset(false).
      this.newCuChanges.add(new CreateCompilationUnitChange(creator.getCompilationUnit(), creator.getContent(), thisFile.getCharset(false)));  
    }
  }
  
  /**
   * Each modified type is located in its unit's shared rewrite. Any exception is printed and
   * recorded as a non-fatal error, and the loop moves on to the next type.
   */
  private void rewriteHierarchy(IJavaProject project, RefactoringStatus status) throws CoreException
  {
    for(ExistingTCType type : this.typeHierarchy.getModifiedTypes())
    {
      IType linkedType = type.getIType();
      CompilationUnitRewrite cuRewrite= getCompilationUnitRewrite(linkedType.getCompilationUnit());
      try
      {    
        AbstractTypeDeclaration typeDecl= ASTNodeSearchUtil.getAbstractTypeDeclarationNode(linkedType, cuRewrite.getRoot());
        // A type with no declaration node in the AST is skipped without any error.
        if (typeDecl != null) 
        {
          createTypeSignature(cuRewrite, typeDecl, status, type);
        }
      }
      catch(Exception e)
      {
        System.err.println("Could not change hierarchy of " + linkedType.getKey() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
        status.addError("Could not change hierarchy of " + linkedType.getKey() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Adds the type's new interfaces, removes original interfaces whose binding keys are listed as
   * removed, and replaces the superclass when a non-Object one is given. The modified type's own
   * type parameters are passed on so that new super types can be parameterized with them.
   */
  private void createTypeSignature(CompilationUnitRewrite rewrite, AbstractTypeDeclaration decl, RefactoringStatus status, ExistingTCType type) throws JavaModelException, InternalCalculationException
  {
    Assert.isNotNull(rewrite);
    Assert.isNotNull(decl);
    Assert.isNotNull(status);
    Assert.isNotNull(type);

    IType linkedType = type.getIType();
    AST ast= decl.getAST();
    // ---- Type parameters of the modified type ---------------
    ITypeParameter[] typeParams= linkedType.getTypeParameters();
    
    
    
    // ---- Add super interfaces --------------
    ASTRewrite writer= rewrite.getASTRewrite();
    // Only class, interface and enum declarations get a list rewrite; for any other declaration
    // kind it stays null and the interface edits are skipped.
    ListRewrite rewriter= null;
    
    if (decl instanceof TypeDeclaration) 
    {
        rewriter= writer.getListRewrite(decl, TypeDeclaration.SUPER_INTERFACE_TYPES_PROPERTY);
    } 
    else if (decl instanceof EnumDeclaration) 
    {
        rewriter= writer.getListRewrite(decl, EnumDeclaration.SUPER_INTERFACE_TYPES_PROPERTY);
    }

    
    if (rewriter != null)
    {
      CategorizedTextEditGroup description= rewrite.createCategorizedGroupDescription(RefactoringCoreMessages.ExtractInterfaceProcessor_add_super_interface, SET_INFER_TYPE);
      for(TCType interfaceType : type.getNewInterfaces())
      {
        Type superInterface = getNewSuperType(ast, typeParams, interfaceType, type, rewrite);
        // New interfaces are appended after those already declared.
        rewriter.insertLast(superInterface, description);
      }
      //Remove interfaces
      if(!type.getRemovedInterfaces().isEmpty())
      {
        description= rewrite.createCategorizedGroupDescription("Remove interface", SET_INFER_TYPE); //$NON-NLS-1$
        // getOriginalList holds only the interfaces present in the source, so the ones just
        // inserted are never considered for removal.
        List<Type> nodes = rewriter.getOriginalList();
        for(Type node : nodes)
        {
          ITypeBinding binding = node.resolveBinding();
          if(type.getRemovedInterfaces().contains(binding.getKey()))
          {
            rewrite.getImportRemover().registerRemovedNode(node);
            rewriter.remove(node, description);
          }
        }
      }
    }
    
    TCType newSuperClass = type.getModifiedSuperType();
    // Null means the superclass is unchanged; Object gets no explicit extends clause. Otherwise
    // set replaces any existing extends clause.
    if(newSuperClass != null && !newSuperClass.isObject())
    {
      Type newSuperType = getNewSuperType(ast, typeParams, newSuperClass, type, rewrite);
      writer.set(decl, TypeDeclaration.SUPERCLASS_TYPE_PROPERTY, newSuperType, rewrite.createCategorizedGroupDescription("Change super type", SET_INFER_TYPE)); //$NON-NLS-1$ 
    }
  }
  /**
   * Creates the type node for a new super type. Without a hierarchy signature,
   * the type name is imported and parameterized with the given type parameters.
   */
  private Type getNewSuperType(AST ast, ITypeParameter[] typeParams, TCType newType, ExistingTCType modifiedType, CompilationUnitRewrite rewrite) throws JavaModelException, InternalCalculationException
  {
    Type newSuperType = null;
    
    // A null hierarchy signature selects the fallback that builds the node from the type name.
    String typeSignature = newType.getHierarchyTypeSignature(modifiedType);
    if(typeSignature == null)
    {
      String typeName= newType.getTypeName();
      // addImport returns the qualified name when the unit already knows another type of that simple name.
      Type newNameNode= ast.newSimpleType(ast.newName(rewrite.getImportRewrite().addImport(typeName)));
      
      // Example: a modified type Foo<T, U> gets the super type Bar<T, U>. Each type parameter name
      // becomes a simple type argument, in declaration order.
      if(typeParams.length > 0)
      {
        ParameterizedType parameterizedType = ast.newParameterizedType(newNameNode);
        newNameNode = parameterizedType;
        for(ITypeParameter param : typeParams)
        {
          parameterizedType.typeArguments().add(ast.newSimpleType(ast.newSimpleName(param.getElementName())));
        }
      }
      
      
      newSuperType = newNameNode;
    }
    else
    {
      newSuperType = rewrite.getImportRewrite().addImportFromSignature(typeSignature, rewrite.getAST());
    }
    
    return newSuperType;
  }
  /**
   * Meaningful only after calculateChanges has run with redeclareDEs set to true; otherwise it
   * stays 0.
   */
  public int getNumberOfChanges()
  {
    return numberOfChanges;
  }
}
