/*
 * Static helpers that turn Eclipse search results and AST Type nodes into the compilation units
 * and types a constraint-building pass has to parse. Search matches are reduced to the compilation
 * units of their IMember elements. Type nodes are classified by their enclosing declaration (a
 * type header inside a parameterized type, a field declaration or a method return type) and
 * resolved to Java model elements through their source offset. The field and method cases add the
 * element's own unit, then merge reference-search results into a shared map keyed by IJavaProject
 * whose sets are created on first use.
 */
package org.alviNex.inferType3.internal.constraintModel.creation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.internal.corext.dom.ASTNodes;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringSearchEngine2;
import org.eclipse.jdt.internal.corext.refactoring.SearchResultGroup;
import org.eclipse.jdt.internal.corext.refactoring.util.RefactoringASTParser;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;
import org.alviNex.inferType3.internal.util.Cache;

class CollectorUtil {
	/**
	 * Matches whose element is not an IMember, or has no compilation unit (as for a binary
	 * member), contribute nothing; the set is presized by group count only.
	 */
	public static Set<ICompilationUnit> getUnitsToBeParsed(Collection<SearchResultGroup> srGroups, Set<ICompilationUnit> processed) {
		Set<ICompilationUnit> unitsToBeParsed = new HashSet<ICompilationUnit>(srGroups.size());
		for (SearchResultGroup group: srGroups) {
			for (SearchMatch match: group.getSearchResults()) {
				Object element= match.getElement();
				if (element instanceof IMember) {
					ICompilationUnit current= ((IMember)element).getCompilationUnit();					
					if (current != null && !processed.contains(current)) {
						unitsToBeParsed.add(current);
					}
				}
			}
		}	
		return unitsToBeParsed;
	}
	
	
	/**
	 * When matches of one unit appear in several groups, the group visited last wins; null project
	 * entries are skipped.
	 */
	public static Map<ICompilationUnit, SearchResultGroup> getCompUnitToGroups(Map<IJavaProject, Collection<SearchResultGroup>> projectToGroups) {
		Map<ICompilationUnit, SearchResultGroup> groups = new HashMap<ICompilationUnit, SearchResultGroup>();
		for (Collection<SearchResultGroup> srgs: projectToGroups.values()) {
			if (srgs != null) {
				for (SearchResultGroup group: srgs) {
					for (SearchMatch match: group.getSearchResults()) {
						Object element = match.getElement();
						if (element instanceof IMember) {
							ICompilationUnit current = ((IMember) element).getCompilationUnit();					
							if (current != null) {
								groups.put(current, group);
							}
						}
					}
				}
			}
		}
		return groups;
	}
	
	/**
	 * Only ExistingTCType entries carry an IType, so other TCType kinds are left out.
	 */
	public static Collection<IType> getITypesFromHierarchy(TypeHierarchy typeHierarchy) {
		List<IType> ret = new ArrayList<IType>();
		
		Collection<TCType> allTypes = typeHierarchy.getAllTypes();
		for (TCType tcType: allTypes) {
			if (tcType instanceof ExistingTCType) {
				IType iType = ((ExistingTCType) tcType).getIType();
				ret.add(iType);
			}
		}
		
		return ret;
	}

	/**
	 * The set is both result and visited record: a declaring type already present is not asked for
	 * its subtypes again.
	 */
	public static void getDeclarationReferencingCompilationUnits(Set<IType> typesUsingOtherInParametricDeclaration, ASTNode[] nodes) throws JavaModelException {
		for (ASTNode node : nodes) {
			ICompilationUnit cu= RefactoringASTParser.getCompilationUnit(node);
			IJavaProject project= cu.getJavaProject();
			if (project == null) {
				continue;
			}
			IType declaringType = getReferencingType(node);
			if (declaringType != null && typesUsingOtherInParametricDeclaration.add(declaringType)) {
				ITypeHierarchy subHierarchy = Cache.getHierarchy(null, declaringType, false);
				IType[] subTypes = subHierarchy.getAllSubtypes(declaringType);
				typesUsingOtherInParametricDeclaration.addAll(Arrays.asList(subTypes));
			}
		}
	}

	/**
	 * Each field declared by the node's statement is recorded, so int a, b; gives two fields.
	 * Private fields are reachable only from code in their own unit, so no reference search is run
	 * for them.
	 */
	public static void getFieldReferencingCompilationUnits(Map<IJavaProject, Set<ICompilationUnit>> units, ASTNode[] nodes, RefactoringSearchEngine2 engine) throws JavaModelException {
		IJavaProject project = null;
		ICompilationUnit cu;
		for (ASTNode node : nodes) {
			cu = RefactoringASTParser.getCompilationUnit(node);
			project = cu.getJavaProject();
			if (project == null) {
				continue;
			}
			final List<IField> fields = getReferencingFields(node, project);	
			for (int index = 0; index < fields.size(); index++) {
				IField field = fields.get(index);
				// The project's set is made only once a node yields a field, so projects without
				// fields stay absent.
				Set<ICompilationUnit> set = units.get(project);
				if (set == null) {
					set = new HashSet<>();
					units.put(project, set);
				}
				ICompilationUnit unit= field.getCompilationUnit();
				if (unit != null) {
					set.add(unit);
				}
				if (!Flags.isPrivate(field.getFlags())) {
					findReferences(units, field, engine);
				}
			}
		}
	}

	/**
	 * Works like the field variant but for return types, and searches references for every such
	 * method, private ones included.
	 */
	public static void getMethodReferencingCompilationUnits(Map<IJavaProject, Set<ICompilationUnit>> units, ASTNode[] nodes, RefactoringSearchEngine2 engine) throws JavaModelException {
		for (ASTNode node : nodes) {
			ICompilationUnit cu = RefactoringASTParser.getCompilationUnit(node);
			IJavaProject project= cu.getJavaProject();
			if (project == null) {
				continue;
			}
			
			final IMethod method = getReferencingMethod(node);
			if (method != null) {	
				Set<ICompilationUnit> set= units.get(project);
				if (set == null) {
					set= new HashSet<>();
					units.put(project, set);
				}
				ICompilationUnit unit= method.getCompilationUnit();
				if (unit != null) {
					set.add(unit);
				}
				findReferences(units, method, engine);
			}
		}
	}



	/**
	 * Yields an immutable empty list unless node is a Type whose nearest enclosing body
	 * declaration is a field declaration.
	 */
	private static List<IField> getReferencingFields(ASTNode node, IJavaProject project) throws JavaModelException {
		List<IField> result= Collections.emptyList();
		if (node instanceof org.eclipse.jdt.core.dom.Type) {
			BodyDeclaration parent= ASTNodes.getParent(node, BodyDeclaration.class);
			
			if (parent instanceof FieldDeclaration) {
				// The raw list holds VariableDeclarationFragments; fragments that do not resolve
				// to a field are dropped.
				List fragments= ((FieldDeclaration)parent).fragments();
				result= new ArrayList<>(fragments.size());
				
				for (Iterator iterator= fragments.iterator(); iterator.hasNext();) {
					VariableDeclarationFragment fragment= (VariableDeclarationFragment)iterator.next();
					IField field= getCorrespondingField(fragment);

					if (field != null) {
						result.add(field);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Qualifies only a Type nested in a ParameterizedType whose nearest body declaration is the
	 * type declaration itself, i.e. one written in the type header such as extends List<X>. A type
	 * inside a member has that member as nearest body declaration and yields null.
	 */
	private static IType getReferencingType(ASTNode node) throws JavaModelException {
		if (node instanceof org.eclipse.jdt.core.dom.Type) {
			ParameterizedType parameterizedType= ASTNodes.getParent(node, ParameterizedType.class);			
			if (parameterizedType != null) {
				BodyDeclaration parent = ASTNodes.getParent(node, BodyDeclaration.class);
				if (parent instanceof AbstractTypeDeclaration) {
					return (IType) ((AbstractTypeDeclaration)parent).resolveBinding().getJavaElement();
				}
			}
		}
		return null;
	}


	/**
	 * Resolves a method only when node lies in its return type; parameter and body types yield
	 * null. The IMethod is the model element at the node's start offset.
	 */
	private static IMethod getReferencingMethod(ASTNode node) throws JavaModelException {
		if (node instanceof org.eclipse.jdt.core.dom.Type) {			
			BodyDeclaration parent= ASTNodes.getParent(node, BodyDeclaration.class);			
			if (parent instanceof MethodDeclaration) {
				MethodDeclaration methodDeclaration= (MethodDeclaration)parent;
				if (nodeContains(methodDeclaration.getReturnType2(), node)) {
					IMethodBinding binding= methodDeclaration.resolveBinding();
					if (binding != null) {
						ICompilationUnit unit= RefactoringASTParser.getCompilationUnit(node);
						IJavaElement element= unit.getElementAt(node.getStartPosition());
						if (element instanceof IMethod) {
							return (IMethod) element;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks up the parent chain until the first BodyDeclaration. A constructor's return type is
	 * null, nothing equals it, and the result is false.
	 */
	private static boolean nodeContains(Type possibleParent, ASTNode node) {
		ASTNode checkNode= node;
		do {
			if (checkNode.equals(possibleParent)) {
				return true;
			} else {
				checkNode= checkNode.getParent();
			}
		} while(checkNode != null && !(checkNode instanceof BodyDeclaration));
		return false;
	}


	/**
	 * A local variable or unresolved name gives null; otherwise the IField is the model element at
	 * the fragment's offset.
	 */
	private static IField getCorrespondingField(VariableDeclarationFragment fragment) throws JavaModelException {
		IBinding binding= fragment.getName().resolveBinding();
		if (binding instanceof IVariableBinding) {
			IVariableBinding variable= (IVariableBinding)binding;
			if (variable.isField()) {
				ICompilationUnit unit= RefactoringASTParser.getCompilationUnit(fragment);
				IJavaElement element= unit.getElementAt(fragment.getStartPosition());
				if (element instanceof IField) {
					return (IField) element;
				}
			}
		}
		return null;
	}

	/**
	 * Earlier entries are kept and duplicate units collapse in the per-project sets.
	 */
	private static void findReferences(final Map<IJavaProject, Set<ICompilationUnit>> units, final IJavaElement javaElement, RefactoringSearchEngine2 engine) throws JavaModelException {
		final Map<IJavaProject, Set<ICompilationUnit>> newUnits = Cache.findReferences(javaElement, engine);
		for (Map.Entry<IJavaProject, Set<ICompilationUnit>> entry : newUnits.entrySet()) {
			Set<ICompilationUnit> previousUnits = units.get(entry.getKey());
			if (previousUnits == null) {
				previousUnits = new HashSet<>();
				units.put(entry.getKey(), previousUnits);
			}
			previousUnits.addAll(entry.getValue());
		}
	}
}
