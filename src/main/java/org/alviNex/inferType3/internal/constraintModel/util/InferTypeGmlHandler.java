/*
 * Writes the constraint model to a GML graph file, with constraint variables as nodes and
 * constraints as edges. writeGml either dumps the whole model or only the part reached from the
 * selected variable, which it collects through a directed ConstraintTraversal. write then emits
 * nodes, constraint edges and optional element-variable edges through one GmlWriter, and finish()
 * completes the file. Node labels come from getVariableTypeName, which has a German form and an
 * English form. The system property "inferType.german" switches between them, and
 * Boolean.getBoolean treats it as set only when its value is "true", ignoring case.
 */
package org.alviNex.inferType3.internal.constraintModel.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ITypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.SubTypeConstraint2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.TypeVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.VariableVariable2;
import org.alviNex.inferType3.internal.constraintModel.EqualityTypeConstraint;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.variables.DeclaringTypeVariable;
import org.alviNex.inferType3.internal.constraintModel.variables.ElementVariable;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;
import org.alviNex.inferType3.internal.util.GmlWriter;

public class InferTypeGmlHandler {

	/**
	 * output text in German language
	 */
	private final static boolean GERMAN_TEXT = Boolean.getBoolean("inferType.german");


	public static void writeGml(String fileName, boolean writeElementEdges, boolean onlyTraversed,
			InferTypeConstraintsModel model, TypeHierarchy hierarchy) throws IOException, JavaModelException {
		// Appends the extension only if it is missing, ignoring case: "graph.GML" is kept as is,
		// while "graph" becomes "graph.gml".
		if (!fileName.toLowerCase().endsWith(".gml"))
			fileName += ".gml";

		Collection<ConstraintVariable2> constraintVariables = model.getConstraintVariables();
		Collection<ITypeConstraint2> allConstraints = model.getTypeConstraints();
		ConstraintVariable2 selectedVariable = model.getSelectedConstraintVariable();

		GmlWriter gmlWriter = new GmlWriter(new File(fileName));

		// In traversed mode, only constraints the directed traversal reaches are drawn. That
		// traversal skips conditional and covariant constraints and follows only equality
		// constraints or those whose left side is the current variable.
		if (onlyTraversed) {
			final Set<ITypeConstraint2> constraints = new HashSet<>();
			final Set<ConstraintVariable2> variables = new HashSet<>();

			// With no selected variable nothing is written here, yet finish() still runs below, so
			// the file ends up with no nodes or edges.
			if (selectedVariable != null) {
				ConstraintTraversal.visitAllDirectedConstraints(selectedVariable, new ConstraintTraversal.Visitor() {
					public boolean visit(ConstraintVariable2 baseConstraintVariable2,
							ConstraintVariable2 otherConstraintVariable2, ITypeConstraint2 constraint)
							throws JavaModelException {
						// The sets remove duplicates, because a variable can be reached through
						// several constraints. Both endpoints are recorded so that every edge
						// drawn has both of its nodes.
						constraints.add(constraint);
						variables.add(baseConstraintVariable2);
						variables.add(otherConstraintVariable2);
						// Returning true keeps the traversal going into the other variable's
						// constraints.
						return true;
					}
				});

				write(writeElementEdges, selectedVariable, gmlWriter, constraints, variables, hierarchy);
			}
		}
		else {
			write(writeElementEdges, selectedVariable, gmlWriter, allConstraints, constraintVariables, hierarchy);
		}

		// A false result from finish() is turned into an IOException so that callers of writeGml
		// see the failure.
		if (!gmlWriter.finish())
			throw new IOException("Could not write GML to file " + fileName);
	}

	/**
	 * Same as writeGml, but any JavaModelException or IOException is printed and swallowed, so the
	 * caller gets no signal that writing failed.
	 */
	public static void writeGmlNoEx(String fileName, boolean writeElementEdges, boolean onlyTraversed,
			InferTypeConstraintsModel model, TypeHierarchy hierarchy) {
		try {
			writeGml(fileName, writeElementEdges, onlyTraversed, model, hierarchy);
		} catch (JavaModelException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void write(boolean writeElementEdges, ConstraintVariable2 selectedVariable, GmlWriter gmlWriter,
			Collection<ITypeConstraint2> constraints, Collection<ConstraintVariable2> variables, TypeHierarchy hierarchy)
			throws JavaModelException {

		// All nodes are written first, then the constraint edges, then the element edges.
		for (ConstraintVariable2 var : variables) {
			writeGmlVariable(gmlWriter, var, selectedVariable, hierarchy);
		}

		for (ITypeConstraint2 constraint : constraints) {
			writeGmlConstraint(gmlWriter, constraint);
		}

		if (writeElementEdges) {
			for (ConstraintVariable2 var : variables) {
				// Links each variable to its element variables, one per type-variable key. The
				// edge is gray, directed, and labeled with the shortened key, for example
				// "p.Foo:E".
				Map<String, ElementVariable> elementVariables = InferTypeConstraintsModel.getElementVariables(var);

				for (Map.Entry<String, ElementVariable> entry : elementVariables.entrySet()) {
					gmlWriter.writeEdge(var, entry.getValue(), getPrettyTypeVariable(entry.getKey()), "#C0C0C0", null,
							true);
				}
			}
		}
	}

	private static void writeGmlConstraint(GmlWriter gmlWriter, ITypeConstraint2 constraint) {
		// Equality constraints become dashed edges without direction and subtype constraints
		// become solid directed edges. Constraints of any other kind produce no edge.
		if (constraint instanceof EqualityTypeConstraint) {
			gmlWriter.writeEdge(constraint.getLeft(), constraint.getRight(), null, null, "dashed", false);
		}
		else if (constraint instanceof SubTypeConstraint2) {
			gmlWriter.writeEdge(constraint.getLeft(), constraint.getRight(), null, null, "solid", true);
		}
	}

	private static void writeGmlVariable(GmlWriter gmlWriter, ConstraintVariable2 var,
			ConstraintVariable2 selectedVariable, TypeHierarchy hierarchy) throws JavaModelException {

		String color;

		// The selected variable gets its own color even when it is also a DeclaringTypeVariable,
		// because this check comes first.
		if (selectedVariable == var) {
			color = "#607BBF";
		}
		else if (var instanceof DeclaringTypeVariable) {
			color = "#80A4FF";
		}
		else {
			color = "#DBE5F1";
		}

		gmlWriter.writeNode(var, getVariableTypeName(var, hierarchy), color);
	}

	private static String getVariableTypeName(ConstraintVariable2 var, TypeHierarchy hierarchy) {
		String simpleName = InferTypeConstraintsModel.getSimpleName(var);
		TCType newType = InferTypeConstraintsModel.getNewType(var);

		StringBuilder ret = new StringBuilder();
		// In German mode the label depends on the kind of variable. A DeclaringTypeVariable shows
		// Decl(Class.method()), or "(...)" when the method has parameters; if the hierarchy has no
		// method for its binding key, the raw key is shown instead. A TypeVariable2 without a
		// simple name gets the constructor label. An ElementVariable shows its nested Elem(...)
		// text, a VariableVariable2 adds nothing of its own, and any other kind falls back to
		// toString plus its class name.
		if (GERMAN_TEXT) {
			if (var instanceof DeclaringTypeVariable) {
				DeclaringTypeVariable declaringTypeVariable = (DeclaringTypeVariable) var;
				BindingWrapper wrapper = hierarchy.getMethod(declaringTypeVariable.getBindingKey());
				ret.append("Decl(");
				if (wrapper == null)
					ret.append(declaringTypeVariable.getBindingKey());
				else {
					IMethodBinding methodBinding = wrapper.getMethodBinding();
					ret.append(methodBinding.getDeclaringClass().getName()).append(".").append(methodBinding.getName())
							.append(methodBinding.getParameterTypes().length == 0 ? "()" : "(...)");
				}
				ret.append(")");
			} else if (var instanceof TypeVariable2) {
				if (simpleName == null)
					ret.append("Konstruktor");
			} else if (var instanceof ElementVariable) {
				ret.append(getElementVariableText((ElementVariable) var));
			} else if (var instanceof VariableVariable2) {
			} else {
				ret.append(var.toString()).append("\n").append(var.getClass().getSimpleName());
			}
			// The simple name, the initial type name and the new type's simple name are appended
			// to each German label whenever they are present.
			if (simpleName != null) 
				ret.append("[").append(simpleName).append("]");
			if (var.getType() != null)
				ret.append("\nStartbel.: ").append(var.getType().getName());
			if (newType != null) {
				ret.append("\nEndbel.: ").append(newType.getSimpleName());
			}
		} else {
			// The English label always shows toString, the class name and the type, even when that
			// type is null. The simple name and the new type are added only if they exist.
			ret.append(var.toString()).append("\n").append(var.getClass().getSimpleName());
			ret.append("\ntype: ").append(var.getType());
			if (simpleName != null) 
				ret.append(": ").append(simpleName);
			if (newType != null) {
				ret.append("\nnew type: ").append(newType);
			}
		}

		return ret.toString();
	}

	private static String getElementVariableText(ElementVariable var) {

		// Recurses up the chain of parent element variables until it reaches one that is not an
		// ElementVariable, whose type name ends the nesting. Two levels give "Elem(Elem(List,
		// ...), ...)".
		ConstraintVariable2 parentCv = var.getParentConstraintVariable();
		String parentText;
		if (parentCv instanceof ElementVariable)
			parentText = getElementVariableText((ElementVariable) parentCv);
		else
			parentText = parentCv.getType().getName();

		return "Elem(" + parentText + ", " + getPrettyTypeVariable(var.getTypeVariableKey()) + ")";
	}

	/**
	 * Expects a key with a leading character, a ';' and at least two more characters before a
	 * final one, and throws StringIndexOutOfBoundsException otherwise. For "Lp/Foo;:TE;", typeEnd
	 * is 6, so className is "p.Foo" and the part after it is substring(9, 10) = "E", giving
	 * "p.Foo:E". In German mode the package is cut off, giving "Foo:E".
	 */
	private static String getPrettyTypeVariable(String typeVariableKey) {
		int typeEnd = typeVariableKey.indexOf(';');

		String className = typeVariableKey.substring(1, typeEnd).replace('/', '.');
		
		if (GERMAN_TEXT) {
			className = className.substring(className.lastIndexOf(".") + 1);
		}

		return className + ":" + typeVariableKey.substring(typeEnd + 3, typeVariableKey.length() - 1);
	}

}
