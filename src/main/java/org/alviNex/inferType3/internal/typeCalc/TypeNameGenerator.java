package org.alviNex.inferType3.internal.typeCalc;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.HierarchyType;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ConstraintVariable2;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints2.ISourceConstraintVariable;
import org.alviNex.inferType3.InferTypePlugin;

/**
 * Gives fully qualified names for new types. A name is "I" plus the simple name of the declared
 * type, followed by 2, 3, ... until no type of the project and no name given out before has it.
 */
public class TypeNameGenerator {
	private final IJavaProject project;
	/**
	 * Names given out by this generator. Their types do not exist yet, so findType does not know
	 * them.
	 */
	private final Set<String> givenNames = new HashSet<String>();

	public TypeNameGenerator(IJavaProject project) {
		this.project = project;
	}

	/**
	 * @param packageName the package of the new type, or null for the package of the declared
	 * type. When the declared type is binary, the package of the variable's compilation unit is
	 * used instead, if there is one.
	 */
	public String getName(ConstraintVariable2 variable, HierarchyType declaredType, String packageName) {
		IType type = declaredType.getJavaElementType();
		if (packageName == null)
			packageName = getPackageName(variable, type);
		String baseName = "I" + type.getElementName(); //$NON-NLS-1$
		if (packageName.length() > 0)
			baseName = packageName + "." + baseName; //$NON-NLS-1$
		String name = baseName;
		for (int i = 2; isUsed(name); i++)
			name = baseName + i;
		givenNames.add(name);
		return name;
	}

	private String getPackageName(ConstraintVariable2 variable, IType type) {
		if (type.isBinary() && variable instanceof ISourceConstraintVariable) {
			ICompilationUnit unit = ((ISourceConstraintVariable) variable).getCompilationUnit();
			if (unit != null)
				return unit.getParent().getElementName();
		}
		return type.getPackageFragment().getElementName();
	}

	private boolean isUsed(String name) {
		if (givenNames.contains(name))
			return true;
		try {
			return project.findType(name) != null;
		} catch (JavaModelException e) {
			// The name is taken as free, so the search ends.
			InferTypePlugin.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}
}
