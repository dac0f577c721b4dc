/*
 * Builds temporary working copies that hold the source of generated types and the previewed source
 * of rewritten existing units. It parses them together with binding resolution and replaces the
 * method bindings wrapped in the type hierarchy with the resolved ones. updateMethodBindings fills
 * the working copies, and getNewBindings parses them in one batch. The Visitor records each
 * declared method together with its index among the methods of its enclosing type. The working
 * copies are discarded in a finally block, so none survive a failed parse or update.
 */
package org.alviNex.inferType3.internal.manipulation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.refactoring.changes.CompilationUnitChange;
import org.eclipse.jdt.internal.corext.refactoring.structure.CompilationUnitRewrite;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;

class BindingUpdater {
	/** updates wrappers in <code>typeHierarchy</code> to contain Bindings from types in <code>typeCreators</code> and <code>unitToRewrite</code> */
	public static boolean updateMethodBindings(List<TypeCreator> typeCreators, TypeHierarchy typeHierarchy, IJavaProject project, Map<ICompilationUnit, CompilationUnitRewrite> unitToRewrite) throws CoreException {
		// parse CompilationUnits for new types from files in typeCreators
		WorkingCopyOwner owner= new WorkingCopyOwner() {};
		List<ICompilationUnit> newWcs= new ArrayList<ICompilationUnit>();
		try {
			for (TypeCreator creator: typeCreators) {
		    // The working copy starts from the unit's handle, and its buffer is then replaced with
		    // the generated content, so nothing is written to disk.
		    ICompilationUnit wc= creator.getCompilationUnit().getWorkingCopy(owner, null, null);
		    wc.getBuffer().setContents(creator.getContent());
		    newWcs.add(wc);	      
			}
		
			// parse existing source to be changed
			Set<ICompilationUnit> existingCus= new HashSet<ICompilationUnit>();
			for (TCType tcType: typeHierarchy.getAllTypes()) {
				if (tcType instanceof ExistingTCType) {
					// Set.add returns false for a unit already seen, so a unit declaring several
					// existing types is copied only once.
					if (existingCus.add(((ExistingTCType)tcType).getIType().getCompilationUnit())) {
						CompilationUnitRewrite rewrite= unitToRewrite.get(((ExistingTCType)tcType).getIType().getCompilationUnit());
						// Units with no pending rewrite get no working copy, and their bindings
						// are not re-resolved here.
						if (rewrite != null) {
			        CompilationUnitChange cuChange= rewrite.createChange();
			        // The preview is the unit's text with the rewrite applied, obtained without
			        // changing the real unit.
			        String previewContent= cuChange.getPreviewContent(null);
							ICompilationUnit wc= rewrite.getCu().getWorkingCopy(owner, null, null);
							wc.getBuffer().setContents(previewContent);
							newWcs.add(wc);
						}
					}
				}
			}
		
			// parse CompilationUnits into ASTs and retrieve actual Bindings
			List<BindingWrapper> newBindings= getNewBindings(newWcs, project);
		
			// update wrappers in typeHierarchy to contain actual Bindings
			return typeHierarchy.updateWrappers(newBindings);
		} finally {
			// clean up working copies
			for (ICompilationUnit unit: newWcs) 
				unit.discardWorkingCopy();
		}
	}

	/**
	 * Parses all working copies in one createASTs call with the project as the resolution context;
	 * the empty key array requests no extra bindings. The requestor runs the same visitor over
	 * each AST, so its list accumulates the wrappers of every unit in the order the parser
	 * delivers them.
	 */
	private static List<BindingWrapper> getNewBindings(List<ICompilationUnit> newWcs, IJavaProject project) throws JavaModelException {
		final Visitor vis= new Visitor();
		ASTParser parser= ASTParser.newParser(AST.JLS3);
		parser.setResolveBindings(true);
		// Statement recovery lets bindings still resolve for units whose generated or previewed
		// text has syntax errors in method bodies.
		parser.setStatementsRecovery(true);
		parser.setProject(project);
		parser.createASTs(newWcs.toArray(new ICompilationUnit[newWcs.size()]), new String[0], 
			new ASTRequestor() {
				public void acceptAST(ICompilationUnit source, CompilationUnit ast) {
					ast.accept(vis);
				}
			}
		,null);
		return vis.getBindingWrapper();
	}
	
	/**
	 * A mutable counter kept on the stack, so the visitor can increment the innermost type's count
	 * in place through peek.
	 */
	private static class ChangeableInteger {
		int val;
	}
	
	/**
	 * Pushes a fresh counter on entering a class, interface, anonymous class or enum, and pops it
	 * on leaving. Method indices therefore restart at 0 in each type and continue for the outer
	 * type after a nested one. For example, class A { m1(); class B { n1(); } m2(); } yields m1→0,
	 * n1→0, m2→1.
	 */
	private static class Visitor extends ASTVisitor {
		List<BindingWrapper> bindingWrapper= new ArrayList<BindingWrapper>();
		Stack<ChangeableInteger> methodPosStack= new Stack<ChangeableInteger>();
	
		public void endVisit(AnonymousClassDeclaration node) {
			methodPosStack.pop();
			super.endVisit(node);
		}

		public void endVisit(TypeDeclaration node) {
			methodPosStack.pop();
			super.endVisit(node);
		}

		public boolean visit(AnonymousClassDeclaration node) {
			methodPosStack.push(new ChangeableInteger());
			return super.visit(node);
		}

		public boolean visit(TypeDeclaration node) {
			methodPosStack.push(new ChangeableInteger());
			return super.visit(node);
		}

		public boolean visit(EnumDeclaration node) {
			methodPosStack.push(new ChangeableInteger());
			return super.visit(node);
		}

		@Override
		public void endVisit(EnumDeclaration node) {
			methodPosStack.pop();
			super.endVisit(node);
		}

		public boolean visit(MethodDeclaration node) {
			IMethodBinding binding= node.resolveBinding();
			// Unresolved, synthetic and default-constructor bindings are not recorded and do not
			// advance the counter.
			if (binding != null && !binding.isSynthetic() && !binding.isDefaultConstructor()) {
				// Relies on an enclosing type having pushed a counter before any method is
				// visited.
				ChangeableInteger pos= methodPosStack.peek();
				bindingWrapper.add(new BindingWrapper(binding, pos.val++));
			}
			return super.visit(node);
		}

		List<BindingWrapper> getBindingWrapper() throws JavaModelException {
			return bindingWrapper;
		}
	}
}
