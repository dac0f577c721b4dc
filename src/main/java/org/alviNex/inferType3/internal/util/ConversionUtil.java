/*
 * Finds the DOM binding of a field, method or type by parsing the member's compilation unit with
 * bindings resolved and walking the tree with Visitor. Visitor keeps the binding whose Java
 * element equals the member. findBinding returns a Result holding that binding, where the declared
 * field type or method return type starts in the source, and the java.lang.Object binding from the
 * same AST. getTypeBinding casts that binding to ITypeBinding, so it needs an IType that resolves
 * to a type binding.
 */
package org.alviNex.inferType3.internal.util;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class ConversionUtil {

    public static Result findBinding(IMember element) throws InternalCalculationException {
	
	Result result = new Result();
	
	// Any element kind other than field, method or type is refused before any parsing is done.
	if (element.getElementType() != IJavaElement.FIELD && element.getElementType() != IJavaElement.METHOD
		&& element.getElementType() != IJavaElement.TYPE) {
	    throw new InternalCalculationException("Element type not supported: " + element.getElementType() + " in IJavaElementToBinding.getBinding()");
	}

	/* create binding */
	ICompilationUnit icu = element.getCompilationUnit();
	// A member that has no compilation unit, such as one read from a class file, cannot be parsed
	// from source.
	if (icu == null)
	    throw new InternalCalculationException("Type can not be parsed.");
	ASTParser parser = ASTParser.newParser(AST.JLS3);
	parser.setSource(icu);
	// Without resolved bindings every resolveBinding call in Visitor would return null, and no
	// declaration could match.
	parser.setResolveBindings(true);
	CompilationUnit cu = (CompilationUnit) parser.createAST(null);

	// Object's binding comes from the same parse as the found binding, so both belong to one
	// binding environment.
	ITypeBinding objectTypeBinding = cu.getAST().resolveWellKnownType("java.lang.Object");
	result.objectBinding = objectTypeBinding;
	
	/* find appropriate binding */
	Visitor vis = new Visitor(element);
	// When several declarations match, the last one the traversal reaches wins. typeStartPos
	// changes only for field and method matches, so it stays 0 for types.
	cu.accept(vis);
	result.binding = vis.getBinding();

	if (result.binding != null){
	    result.typeStartPos = vis.getTypeStartPos();
	    return result;
	}else{
	    // A null binding means no field, method or type declaration in the unit matched the
	    // member.
	    throw new InternalCalculationException("Please select a field or a method; use the editor for local variables.");
	}
    }
    
    public static ITypeBinding getTypeBinding(IType type) throws InternalCalculationException {
	return (ITypeBinding) ConversionUtil.findBinding(type).getBinding();
    }
    
    /**
     * Visitor searching for the field, method or type binding belonging to the
     * selected IMember.
     */
    private static class Visitor extends ASTVisitor {
	private IBinding binding;
	private IMember element;
	/**
	 * Source offset where a matched field's declared type or method's return type starts; 0 when
	 * the match is a type or a constructor.
	 */
	private int typeStartPos;

	public Visitor(IMember element) {
	    this.element = element;
	}

	public int getTypeStartPos(){
	    return typeStartPos;
	}
	
	/**
	 * One declaration such as "int a, b;" has several fragments; each is checked, and all of them
	 * share the declaration's type position.
	 */
	public boolean visit(FieldDeclaration node) {
	    if (node != null){
		List fragments = node.fragments();
		Iterator fragmentIterator = fragments.iterator();
		while (fragmentIterator.hasNext()) {
		    VariableDeclarationFragment currentFragment = (VariableDeclarationFragment) fragmentIterator.next();
		    IVariableBinding currentFieldBinding = currentFragment.resolveBinding();
		    if (isElementBinding(currentFieldBinding)){
			this.binding = currentFieldBinding;
			this.typeStartPos = node.getType().getStartPosition();
		    }
		}
	    }
	    return super.visit(node);
	}
	
	public boolean visit(MethodDeclaration node) {
	    if (node != null) {
		IMethodBinding currentMethodBinding = node.resolveBinding();
		if (isElementBinding(currentMethodBinding)){
		    this.binding = currentMethodBinding;
		    // typeStartPos is where the return type begins in the source. A constructor has none
		    // and leaves it at 0.
		    if (node.getReturnType2() != null)
			this.typeStartPos = node.getReturnType2().getStartPosition();
		}
	    }
	    return super.visit(node);
	}
	
	/**
	 * Enums are matched only here, after their body has been visited, because there is no visit
	 * method for EnumDeclaration.
	 */
	public void endVisit(EnumDeclaration node) {
	    if (node != null){
		ITypeBinding currentTypeBinding = node.resolveBinding();
		if (isElementBinding(currentTypeBinding))
		    this.binding = currentTypeBinding;
	    }
	}
	
	/**
	 * Annotation types are checked both on entry and on exit; a match simply stores the same
	 * binding twice.
	 */
	public void endVisit(AnnotationTypeDeclaration node) {
	    if (node != null) {
		ITypeBinding currentTypeBinding = node.resolveBinding();
		if (isElementBinding(currentTypeBinding))
		    this.binding = currentTypeBinding;
	    }
	}
	
	public boolean visit(AnnotationTypeDeclaration node) {
	    if (node != null){
		ITypeBinding currentTypeBinding = node.resolveBinding();
		if (isElementBinding(currentTypeBinding))
		    this.binding = currentTypeBinding;
	    }
	    return super.visit(node);
	}
	
	/**
	 * Anonymous classes are matched through their resolved type binding just like named types.
	 */
	public boolean visit(AnonymousClassDeclaration node) {
	    if (node != null){
		ITypeBinding currentTypeBinding = node.resolveBinding();
		if (isElementBinding(currentTypeBinding))
		    this.binding = currentTypeBinding;
	    }
	    return super.visit(node);
	}
	
	public boolean visit(TypeDeclaration node) {
	    if (node != null) {
		ITypeBinding currentTypeBinding = node.resolveBinding();
		if (isElementBinding(currentTypeBinding))
		    this.binding = currentTypeBinding;
	    }
	    return super.visit(node);
	}
	
	public IBinding getBinding() {
	    return binding;
	}

	/**
	 * A match needs a non-null binding whose Java element equals the selected member, compared
	 * with equals rather than identity.
	 */
	private boolean isElementBinding(IBinding binding) {
	    if (binding != null && binding.getJavaElement().equals(element))
		return true;
	    return false;
	}
    }
    
    /**
     * findBinding fills these private fields directly, which it can do because Result is nested in
     * the same outer class.
     */
    public static class Result {
	private IBinding binding;
	private int typeStartPos;
	private ITypeBinding objectBinding;
	
	public IBinding getBinding() {
	    return binding;
	}
	
	public int getTypeStartPos() {
	    return typeStartPos;
	}
	
	public ITypeBinding getObjectBinding() {
	    return objectBinding;
	}
    }
}
