/*
 * Creates workspace Java projects for the tests and units inside their src folder. Each project
 * gets only the Java nature, a classpath of src plus the JRE container, and output to bin.
 * assertCompiles runs a full build and fails on any error marker.
 */
package org.alviNex.inferType3.tests;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Assert;

/** Workspace Java projects (src/ and the JRE container) for the tests; each gets a fresh name. */
public class TestProjects {

	/**
	 * Shared by all callers and never reset. The pre-increment makes the first project P1, so
	 * names never repeat within one run.
	 */
	private static int count;

	public static IJavaProject createJavaProject() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P" + ++count); //$NON-NLS-1$
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Replaces any existing natures, leaving only the Java nature.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		IFolder src = project.getFolder("src"); //$NON-NLS-1$
		src.create(true, true, null);
		// The classpath holds only the src folder and the JRE container, and bin under the project
		// is the output location.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, //$NON-NLS-1$
				project.getFullPath().append("bin"), null); //$NON-NLS-1$
		return javaProject;
	}

	public static ICompilationUnit createCompilationUnit(IJavaProject javaProject, String packageName, String fileName,
			String source) throws CoreException {
		IPackageFragment pkg = javaProject.getPackageFragmentRoot(javaProject.getProject().getFolder("src")) //$NON-NLS-1$
				.createPackageFragment(packageName, true, null);
		// With force set, a unit of the same name in that package is replaced.
		return pkg.createCompilationUnit(fileName, source, true, null);
	}

	/** Builds the project and fails on the first compile error. */
	public static void assertCompiles(IJavaProject javaProject) throws CoreException {
		// A full build refreshes the problem markers from the current sources.
		javaProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
		for (IMarker marker : javaProject.getProject().findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE))
			Assert.assertNotEquals(marker.getAttribute(IMarker.MESSAGE, ""), IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, 0)); //$NON-NLS-1$
	}

	/** A new project holding the one compilation unit. */
	public static ICompilationUnit createCompilationUnit(String packageName, String fileName, String source)
			throws CoreException {
		// Each call creates a separate project, so units made this way never share a package.
		return createCompilationUnit(createJavaProject(), packageName, fileName, source);
	}
}
