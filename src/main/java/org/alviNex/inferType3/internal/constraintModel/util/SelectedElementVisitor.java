package org.alviNex.inferType3.internal.constraintModel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WildcardType;

/**
 * Finds the declaration element (field, local variable, parameter or method) whose name or
 * declared type contains the range [start, start + length). A range on a type argument of the
 * declared type yields the keys of the type variables leading to it. A range on a type name that
 * belongs to no declaration yields a type selection. Declarations take precedence.
 */
public class SelectedElementVisitor extends ASTVisitor {

	private int start;
	private int length;
	private SelectedElement selectedElement;
	private SelectedElement typeSelection;

	public SelectedElementVisitor(int start, int length) {
		this.start = start;
		this.length = length;
	}

	/**
	 * Returns null when the range names neither a declaration element nor a source type.
	 */
	public SelectedElement getSelectedElement() {
		return selectedElement != null ? selectedElement : typeSelection;
	}

	public boolean visit(CompilationUnit node) {
		ASTNode coveringNode = new NodeFinder(node, start, length).getCoveringNode();
		IBinding binding = null;
		if (coveringNode instanceof Name)
			binding = ((Name) coveringNode).resolveBinding();
		else if (coveringNode instanceof Type)
			binding = ((Type) coveringNode).resolveBinding();

		if (binding instanceof ITypeBinding) {
			ITypeBinding typeBinding = (ITypeBinding) binding;
			if (typeBinding.isFromSource() && !typeBinding.isTypeVariable())
				typeSelection = new SelectedElement(typeBinding, coveringNode);
		}
		return true;
	}

	public boolean visit(FieldDeclaration node) {
		checkFragments(node.getType(), node.fragments());
		return true;
	}

	public boolean visit(VariableDeclarationStatement node) {
		checkFragments(node.getType(), node.fragments());
		return true;
	}

	public boolean visit(VariableDeclarationExpression node) {
		checkFragments(node.getType(), node.fragments());
		return true;
	}

	public boolean visit(SingleVariableDeclaration node) {
		checkDeclaration(node.getName(), node.getType(), node.resolveBinding());
		return true;
	}

	public boolean visit(MethodDeclaration node) {
		if (!node.isConstructor())
			checkDeclaration(node.getName(), node.getReturnType2(), node.resolveBinding());
		return true;
	}

	/**
	 * "int a, b;" shares one type: a range on it selects the first fragment.
	 */
	private void checkFragments(Type type, List fragments) {
		Iterator fragmentIterator = fragments.iterator();
		while (fragmentIterator.hasNext()) {
			VariableDeclarationFragment fragment = (VariableDeclarationFragment) fragmentIterator.next();
			if (contains(fragment.getName())) {
				checkDeclaration(fragment.getName(), type, fragment.resolveBinding());
				return;
			}
		}
		if (!fragments.isEmpty())
			checkDeclaration(null, type, ((VariableDeclarationFragment) fragments.get(0)).resolveBinding());
	}

	private void checkDeclaration(ASTNode name, Type type, IBinding binding) {
		if (binding == null || type == null)
			return;
		if (name != null && contains(name))
			selectedElement = new SelectedElement(binding, type.getStartPosition(), null);
		else if (contains(type))
			selectedElement = new SelectedElement(binding, type.getStartPosition(), getTypeVariableKeys(type));
	}

	/**
	 * Descends through the type arguments that contain the range, collecting the key of the type
	 * parameter each one stands for. Returns null when the range is on the outer type.
	 */
	private List<String> getTypeVariableKeys(Type type) {
		List<String> keys = new ArrayList<String>();
		Type argument = type;
		while (argument != null) {
			type = stripType(argument);
			argument = null;
			if (type instanceof ParameterizedType && type.resolveBinding() != null) {
				List typeArguments = ((ParameterizedType) type).typeArguments();
				ITypeBinding[] typeParameters = type.resolveBinding().getTypeDeclaration().getTypeParameters();
				for (int i = 0; i < typeArguments.size() && i < typeParameters.length; i++)
					if (contains((Type) typeArguments.get(i))) {
						keys.add(typeParameters[i].getKey());
						argument = (Type) typeArguments.get(i);
						break;
					}
			}
		}
		return keys.isEmpty() ? null : keys;
	}

	/**
	 * Looks through a wildcard to its bound and through an array to its element type.
	 */
	private static Type stripType(Type type) {
		if (type instanceof WildcardType)
			type = ((WildcardType) type).getBound();
		if (type instanceof ArrayType)
			type = ((ArrayType) type).getElementType();
		return type;
	}

	private boolean contains(ASTNode node) {
		return node.getStartPosition() <= start && start + length <= node.getStartPosition() + node.getLength();
	}

}
