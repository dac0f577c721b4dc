package org.alviNex.inferType3.example;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.alviNex.inferType3.ExternalInferTypeRunnable;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.*;
import org.eclipse.jdt.core.search.*;
import org.eclipse.swt.widgets.Display;

/**
 * An example client of {@link ExternalInferTypeRunnable}:
 * eclipse -application org.alviNex.inferType3.example.run -data WS DIR FILE OFFSET LENGTH [check]
 * makes the folder DIR a Java project of workspace WS (created once, then reused), runs Infer Type on the
 * declaration element whose name is at OFFSET/LENGTH in FILE (relative to DIR, or absolute inside DIR),
 * saves the changed files and prints whether it was applicable, the number of changes and the error.
 */
public class ExternalInferTypeExample implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (args.length < 4) {
			System.err.println("arguments: DIR FILE OFFSET LENGTH [check]"); //$NON-NLS-1$
			return EXIT_OK;
		}
		File dir = new File(args[0]).getCanonicalFile(), file = new File(args[1]);
		file = (file.isAbsolute() ? file : new File(dir, args[1])).getCanonicalFile();
		int offset = Integer.parseInt(args[2]), length = Integer.parseInt(args[3]);
		boolean check = args.length > 4 && "check".equals(args[4]); //$NON-NLS-1$
		Display display = Display.getDefault(); // the runnable applies its change through Display.getDefault().syncExec

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = getJavaProject(workspace, dir);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		new SearchEngine().searchAllTypeNames(null, SearchPattern.R_EXACT_MATCH, "!@$#!@".toCharArray(), //$NON-NLS-1$
				SearchPattern.R_PATTERN_MATCH | SearchPattern.R_CASE_SENSITIVE, IJavaSearchConstants.CLASS,
				SearchEngine.createWorkspaceScope(), new TypeNameRequestor() {},
				IJavaSearchConstants.WAIT_UNTIL_READY_TO_SEARCH, null); // waits for the indexer
		IFile source = project.getFile(new Path(dir.toPath().relativize(file.toPath()).toString()));
		ICompilationUnit icu = JavaCore.createCompilationUnitFrom(source);
		if (icu == null || !icu.exists()) {
			System.err.println("not a compilation unit of a source folder: " + file); //$NON-NLS-1$
			return EXIT_OK;
		}

		ExternalInferTypeRunnable runnable = new ExternalInferTypeRunnable(icu, offset, length, null, true, true, false, check);
		Throwable[] failure = new Throwable[1];
		AtomicBoolean done = new AtomicBoolean();
		Thread worker = new Thread(() -> {
			try {
				runnable.run(new NullProgressMonitor());
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				done.set(true); // before the wake-up, so the event loop cannot miss it
				display.asyncExec(() -> {}); // wakes the event loop
			}
		}, "Infer Type"); //$NON-NLS-1$
		worker.start();
		while (!done.get()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		save();
		workspace.save(true, null);
		display.dispose();

		if (failure[0] != null) {
			Throwable cause = failure[0] instanceof InvocationTargetException ? failure[0].getCause() : failure[0];
			System.out.println("failed: " + cause); //$NON-NLS-1$
			return EXIT_OK;
		}
		System.out.println("applicable: " + runnable.wasApplicable()); //$NON-NLS-1$
		System.out.println("changes: " + runnable.getNumberOfChanges()); //$NON-NLS-1$
		if (runnable.getErrorMessage() != null)
			System.out.println("error: " + runnable.getErrorMessage()); //$NON-NLS-1$
		return EXIT_OK;
	}

	/** The project located at DIR: reused, or created with the Java nature, DIR/src (or DIR) as source folder and the JRE. */
	private static IProject getJavaProject(IWorkspace workspace, File dir) throws Exception {
		IProject project = null;
		for (IProject p : workspace.getRoot().getProjects())
			if (p.getLocation() != null && p.getLocation().toFile().equals(dir))
				project = p;
		if (project == null) {
			File dotProject = new File(dir, ".project"); //$NON-NLS-1$
			IProjectDescription description = dotProject.exists()
					? workspace.loadProjectDescription(new Path(dotProject.getPath()))
					: workspace.newProjectDescription(dir.getName());
			description.setLocation(new Path(dir.getPath()));
			project = workspace.getRoot().getProject(description.getName());
			project.create(description, null);
		}
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		if (!project.hasNature(JavaCore.NATURE_ID)) { // create does not configure natures: setDescription does
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			IPath root = new File(dir, "src").isDirectory() ? project.getFolder("src").getFullPath() : project.getFullPath(); //$NON-NLS-1$ //$NON-NLS-2$
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
					JavaCore.newSourceEntry(root, new IPath[0], new IPath[] { new Path("bin/") }, null), //$NON-NLS-1$
					JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) }, //$NON-NLS-1$
					project.getFullPath().append("bin"), null); //$NON-NLS-1$
		}
		return project;
	}

	/** Writes what the change left in working copies or file buffers to the files. */
	private static void save() throws Exception {
		for (ICompilationUnit workingCopy : JavaCore.getWorkingCopies(null))
			if (workingCopy.hasUnsavedChanges())
				workingCopy.commitWorkingCopy(true, null);
		for (IFileBuffer buffer : FileBuffers.getTextFileBufferManager().getFileBuffers())
			if (buffer.isDirty())
				buffer.commit(null, true);
	}

	@Override
	public void stop() {
	}
}
