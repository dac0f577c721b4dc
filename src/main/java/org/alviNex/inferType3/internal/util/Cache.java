package org.alviNex.inferType3.internal.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringSearchEngine2;
import org.eclipse.jdt.internal.corext.refactoring.SearchResultGroup;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Static caches for results that are expensive to compute. Entries stay until clearAll, except
 * that changesMade drops what changes to the code make stale, and a type's hierarchy can be
 * dropped on its own.
 */
public class Cache {
	/**
	 * Number of hierarchies kept that were not asked to be kept until marked as unused.
	 */
	private static final int MAX_HIERARCHIES = 20;

	private static final Map<IJavaProject, Map<String, String>> compilerOptions = new HashMap<IJavaProject, Map<String, String>>();
	private static final Map<IJavaElement, Map<IJavaProject, Set<ICompilationUnit>>> references = new HashMap<IJavaElement, Map<IJavaProject, Set<ICompilationUnit>>>();
	/**
	 * Hierarchies asked to be kept, until they are marked as unused.
	 */
	private static final Map<IType, ITypeHierarchy> keptHierarchies = new HashMap<IType, ITypeHierarchy>();
	/**
	 * The other hierarchies. Only the most recently used ones are kept.
	 */
	private static final Map<IType, ITypeHierarchy> hierarchies = new CacheMap<IType, ITypeHierarchy>(MAX_HIERARCHIES);
	private static final Map<IType, ITypeHierarchy> superHierarchies = new HashMap<IType, ITypeHierarchy>();
	private static final Map<IType, ITypeBinding> bindings = new HashMap<IType, ITypeBinding>();

	public static Map<String, String> getCompilerOptions(IJavaProject project) {
		Map<String, String> options = compilerOptions.get(project);
		if (options == null) {
			options = project.getOptions(true);
			compilerOptions.put(project, options);
		}
		return options;
	}

	/**
	 * Searches the references to element with the given engine and groups the referencing
	 * compilation units by project. The engine's results are cleared before and after the search,
	 * so that they hold only this search; its status is kept.
	 */
	public static Map<IJavaProject, Set<ICompilationUnit>> findReferences(IJavaElement element, RefactoringSearchEngine2 engine) throws JavaModelException {
		Map<IJavaProject, Set<ICompilationUnit>> units = references.get(element);
		if (units == null) {
			units = new HashMap<IJavaProject, Set<ICompilationUnit>>();
			clearResults(engine);
			engine.setPattern(SearchPattern.createPattern(element, IJavaSearchConstants.REFERENCES,
					SearchPattern.R_EXACT_MATCH | SearchPattern.R_CASE_SENSITIVE));
			engine.searchPattern(null);
			// With the engine's default granularity, each project maps to a set of search result
			// groups.
			for (Map.Entry<IJavaProject, ? extends Set<?>> entry : engine.getAffectedProjects().entrySet()) {
				Set<ICompilationUnit> projectUnits = new HashSet<ICompilationUnit>();
				for (Object group : entry.getValue()) {
					projectUnits.add(((SearchResultGroup) group).getCompilationUnit());
				}
				units.put(entry.getKey(), projectUnits);
			}
			clearResults(engine);
			references.put(element, units);
		}
		return units;
	}

	/**
	 * @param monitor the progress monitor for computing the hierarchy, or null
	 * @param keep true to keep the hierarchy until it is marked as unused, false to keep it only
	 * while it is among the most recently used ones
	 */
	public static ITypeHierarchy getHierarchy(IProgressMonitor monitor, IType type, boolean keep) throws JavaModelException {
		ITypeHierarchy hierarchy = keptHierarchies.get(type);
		if (hierarchy != null)
			return hierarchy;
		hierarchy = hierarchies.get(type);
		if (hierarchy == null)
			hierarchy = type.newTypeHierarchy(monitor);
		if (keep) {
			hierarchies.remove(type);
			keptHierarchies.put(type, hierarchy);
		} else {
			hierarchies.put(type, hierarchy);
		}
		return hierarchy;
	}

	public static ITypeHierarchy getSuperHierarchy(IType type) throws JavaModelException {
		ITypeHierarchy hierarchy = superHierarchies.get(type);
		if (hierarchy == null) {
			hierarchy = type.newSupertypeHierarchy(null);
			superHierarchies.put(type, hierarchy);
		}
		return hierarchy;
	}

	public static ITypeBinding getBinding(IType type) throws InternalCalculationException {
		ITypeBinding binding = bindings.get(type);
		if (binding == null) {
			binding = ConversionUtil.getTypeBinding(type);
			bindings.put(type, binding);
		}
		return binding;
	}

	/**
	 * The hierarchy of type, if it was asked to be kept, is no longer needed. It stays only while
	 * it is among the most recently used ones.
	 */
	public static void markHierarchyAsUnused(IType type) {
		ITypeHierarchy hierarchy = keptHierarchies.remove(type);
		if (hierarchy != null)
			hierarchies.put(type, hierarchy);
	}

	/**
	 * Drops the hierarchy of type, for example because the type got a new subtype.
	 */
	public static void clearHierarchyCache(IType type) {
		keptHierarchies.remove(type);
		hierarchies.remove(type);
	}

	/**
	 * Drops what changes to the code make stale: hierarchies, bindings and references.
	 */
	public static void changesMade() {
		keptHierarchies.clear();
		hierarchies.clear();
		superHierarchies.clear();
		bindings.clear();
		references.clear();
	}

	public static void clearAll() {
		changesMade();
		compilerOptions.clear();
	}

	private static void clearResults(RefactoringSearchEngine2 engine) {
		// clearResults also replaces the engine's status, which may be the refactoring's.
		RefactoringStatus status = engine.getStatus();
		engine.clearResults();
		engine.setStatus(status);
	}
}
