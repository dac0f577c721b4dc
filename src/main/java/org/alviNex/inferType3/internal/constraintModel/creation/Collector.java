/*
 * Builds type constraints for the selected type by parsing, with resolved bindings, the
 * selection's unit and every unit that search finds referencing a hierarchy type, and feeding each
 * AST to one shared InferTypeConstraintsCreator. run parses the selection's unit, and its callback
 * calls buildConstraints. That chains a first pass, a repeated second pass for types found using
 * others in parametric declarations, and a third pass over units recorded as referencing matched
 * methods and fields. Sets of processed units let the passes skip units already fed to the
 * creator, and endCreation runs after the third pass even on failure.
 */
package org.alviNex.inferType3.internal.constraintModel.creation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.internal.corext.refactoring.Checks;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringScopeFactory;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringSearchEngine2;
import org.eclipse.jdt.internal.corext.refactoring.SearchResultGroup;
import org.eclipse.jdt.internal.corext.refactoring.structure.ASTNodeSearchUtil;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;
import org.alviNex.inferType3.internal.util.Cache;
import org.alviNex.inferType3.internal.util.InternalCalculationException;
import org.alviNex.inferType3.internal.util.LogUtil;

public class Collector {
	/**
	 * Largest number of units handed to one createASTs call in parseGroup; 1200 units, for
	 * example, are parsed as batches of 500, 500 and 200.
	 */
	private final static int SIZE_BATCH= 500;
	
	private final WorkingCopyOwner owner;
	private final IJavaProject project;
	private final InferTypeConstraintsModel model;
	private final TypeHierarchy typeHierarchy;
	/**
	 * The first four flags and includeInstanceOf are only forwarded to the constraints creator;
	 * parseDeclarations is read by getReferencingCompilationUnits.
	 */
	private final boolean includeThisReceiver;
	private final boolean includeThisReceiverForSubclassFields;
	private final boolean includeSuperMethodInvocations;
	private final boolean includeCasts;
	private final boolean parseDeclarations;
	private final boolean includeInstanceOf;

	public Collector(WorkingCopyOwner owner, InferTypeConstraintsModel model, IJavaProject project, 
			TypeHierarchy typeHierarchy, boolean includeThisReceiver, boolean includeThisReceiverForSubclassFields, 
			boolean includeSuperMethodInvocations, boolean includeCasts, boolean parseDeclarations, 
			boolean includeInstanceOf) {
		this.owner= owner;
		this.model= model;
		this.typeHierarchy= typeHierarchy;
		this.project= project;
		this.includeThisReceiver= includeThisReceiver;
		this.includeThisReceiverForSubclassFields= includeThisReceiverForSubclassFields;
		this.includeSuperMethodInvocations= includeSuperMethodInvocations;
		this.includeCasts= includeCasts;
		this.parseDeclarations= parseDeclarations;
		this.includeInstanceOf= includeInstanceOf;
	}

	/**
	 * Parses only the unit that declares the selected type; the given monitor is handed to
	 * buildConstraints, not to this parse. An InternalCalculationException becomes a fatal error
	 * carrying its message. A CoreException is logged and reported as a generic fatal error, so
	 * these checked failures end up in status.
	 */
	public void run(final IProgressMonitor monitor, final RefactoringStatus status) {
    	ASTParser parser= ASTParser.newParser(AST.JLS3);
    	parser.setWorkingCopyOwner(owner);
    	parser.setResolveBindings(true);
    	parser.setProject(project);
    	parser.setCompilerOptions(Cache.getCompilerOptions(project));
		
    	// The declared type comes from the base type binding of the originally selected type, and
    	// its enclosing compilation unit is the one parsed here.
    	ITypeBinding declaredTypeBinding= typeHierarchy.getOriginalSelectedType().getBaseTypeBinding();
    	final IType declaredType= (IType)declaredTypeBinding.getJavaElement();
    	ICompilationUnit cuOfSelection= (ICompilationUnit) declaredTypeBinding.getJavaElement().getAncestor(IJavaElement.COMPILATION_UNIT);

    	parser.createASTs(new ICompilationUnit[] {cuOfSelection}, new String[0], new ASTRequestor() {
    		public final void acceptAST(ICompilationUnit unit, CompilationUnit node) {
				try {
					buildConstraints(unit, node, declaredType, declaredTypeBinding, monitor, status);
				} catch (InternalCalculationException exception) {
					status.addFatalError(exception.getMessage());
				} catch (CoreException e) {
					JavaPlugin.log(e);
					status.merge(RefactoringStatus.createFatalErrorStatus("Internal error")); //$NON-NLS-1$
				}
			}
			// The key array passed to createASTs is empty, so no bindings are requested and this
			// callback has nothing to do.
			public final void acceptBinding(String key, IBinding binding) {
			}
		}, new NullProgressMonitor());
	}

    private final void buildConstraints(ICompilationUnit cuOfSelection, CompilationUnit cuNodeOfSelection, IType declaredType, ITypeBinding declaredBinding, IProgressMonitor monitor, RefactoringStatus status) throws JavaModelException, InternalCalculationException {
    	// One creator collects constraints from all passes, and one fresh parser is reused by
    	// them. Each pass reapplies owner, bindings, project and options before parsing.
    	InferTypeConstraintsCreator creator= new InferTypeConstraintsCreator(model, includeThisReceiver, includeThisReceiverForSubclassFields, includeSuperMethodInvocations, includeCasts, includeInstanceOf, typeHierarchy, status);
        ASTParser parser= ASTParser.newParser(AST.JLS3);
		Set<ICompilationUnit> processed= new HashSet<ICompilationUnit>();
		try {
			// The 100 ticks go 75 to the first pass, which also runs the second pass, and 25 to
			// the third pass.
			monitor.beginTask("", 100); //$NON-NLS-1$
			monitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
        	Map<IJavaProject, Set<ICompilationUnit>> thirdPass= startFirstPass(typeHierarchy, cuOfSelection, cuNodeOfSelection, parser, declaredType, processed, creator, new SubProgressMonitor(monitor,75), status);
			startThirdPass(new SubProgressMonitor(monitor,25), creator, parser, processed, thirdPass, status);
		} finally {
			monitor.done();
		}
    }
    
    /**
     * Searches references to all hierarchy types and parses the referencing units. It then handles
     * the selection's unit with the AST built by run, and finally runs the second pass. Its 120
     * ticks go 20 to the search, 70 to parsing, 5 to the selection's unit and 25 to the second
     * pass.
     */
    private Map<IJavaProject, Set<ICompilationUnit>> startFirstPass(TypeHierarchy typeHierarchy, ICompilationUnit cuOfSelection, CompilationUnit cuNodeOfSelection, ASTParser parser, IType declaredType, Set<ICompilationUnit> processed, final InferTypeConstraintsCreator creator, IProgressMonitor monitor, final RefactoringStatus status) throws JavaModelException {
		Map<IJavaProject, Set<ICompilationUnit>> thirdPassUnits= new HashMap<IJavaProject, Set<ICompilationUnit>>();
		final RefactoringSearchEngine2 engine= createEngine(declaredType, status);
		monitor.beginTask("", 120); //$NON-NLS-1$
		monitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
		
		Map<IJavaProject, Collection<SearchResultGroup>> initialFirstPass= getReferencingCompilationUnits(CollectorUtil.getITypesFromHierarchy(typeHierarchy), new SubProgressMonitor(monitor,20,SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), engine);
		// Maps each unit to its search results so performFirstPass can find the matched AST nodes
		// of the unit it visits.
		final Map<ICompilationUnit, SearchResultGroup> groups= CollectorUtil.getCompUnitToGroups(initialFirstPass);

		final Set<IType> typesUsingOtherInParametricDeclaration= new HashSet<IType>(); 
		// Marking the selection's unit processed up front makes the batch callbacks skip it; it is
		// fed to the creator once, below, with the AST already built by run.
		if (cuOfSelection != null)
			processed.add(cuOfSelection);
		IProgressMonitor subMonitor= new SubProgressMonitor(monitor, 70);
		try {
			// Allows 100 ticks per project, matching the 100 that parseGroup claims from
			// subMonitor for each project.
			subMonitor.beginTask("", initialFirstPass.size() * 100); //$NON-NLS-1$
			subMonitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
			for (Iterator<Map.Entry<IJavaProject, Collection<SearchResultGroup>>> iter= initialFirstPass.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<IJavaProject, Collection<SearchResultGroup>> entry= iter.next();
				Collection<SearchResultGroup> srGroups= entry.getValue();
				if (srGroups == null)
					continue;
				// Compile errors of each unit about to be parsed are recorded in status before its
				// group is parsed.
				Set<ICompilationUnit> unitsToBeParsed= CollectorUtil.getUnitsToBeParsed(srGroups, processed);
				for (Iterator<ICompilationUnit> unitToBeParsed= unitsToBeParsed.iterator(); unitToBeParsed.hasNext();) {
					ICompilationUnit unit= unitToBeParsed.next();
					LogUtil.debugOut(this, "FP PARSING UNIT " +unit.getElementName()); //$NON-NLS-1$
					Checks.checkCompileErrorsInAffectedFile(status, unit.getResource());
				}
				parseGroup(parser, processed, creator, thirdPassUnits, engine, typesUsingOtherInParametricDeclaration, groups, subMonitor, entry.getKey(), unitsToBeParsed);
			}
		} finally {
			initialFirstPass.clear();
			subMonitor.done();
		}
		// Without both the unit and its AST, the 5 ticks meant for the selection's unit are simply
		// marked as worked.
		if (cuOfSelection != null && cuNodeOfSelection != null) {
			Checks.checkCompileErrorsInAffectedFile(status, cuOfSelection.getResource());
			performFirstPass(creator, typesUsingOtherInParametricDeclaration, thirdPassUnits, groups, cuOfSelection, cuNodeOfSelection, engine, new SubProgressMonitor(monitor, 5));
		} else {
			monitor.worked(5);
		}
		// The types that performFirstPass collected as using others in parametric declarations
		// seed the second pass.
		startSecondPass(parser, processed, creator, monitor, status, thirdPassUnits, engine, typesUsingOtherInParametricDeclaration);
		monitor.done();
		return thirdPassUnits;
	}

	/**
	 * Repeats search-and-parse rounds until no new type turns up. Each round searches references
	 * to the current types, parses the referencing units and collects further types into the next
	 * set. Every searched type goes into allTypesUsingOtherInParametricDeclaration and is removed
	 * from the next set, so each type is searched at most once. For example, if round 1 searches
	 * {A} and finds {A, B}, round 2 searches only {B}.
	 */
	private void startSecondPass(ASTParser parser, Set<ICompilationUnit> processed, final InferTypeConstraintsCreator creator, final IProgressMonitor monitor, final RefactoringStatus status, final Map<IJavaProject, Set<ICompilationUnit>> thirdPassUnits, final RefactoringSearchEngine2 engine, Set<IType> typesUsingOtherInParametricDeclaration) throws JavaModelException {
		IProgressMonitor secondPassMonitor= new SubProgressMonitor(monitor, 25);
		Set<IType> allTypesUsingOtherInParametricDeclaration= new HashSet<IType>();
		Set<IType> nextTypesUsingOtherInParametricDeclaration;
		for (;!typesUsingOtherInParametricDeclaration.isEmpty(); typesUsingOtherInParametricDeclaration= nextTypesUsingOtherInParametricDeclaration) {
			// Units are filtered only against this round's own set, so a unit fed to the creator
			// in an earlier pass is parsed again if it references a current type. processed
			// receives this round's units afterwards.
			final Set<ICompilationUnit> processedNow= new HashSet<ICompilationUnit>();
			Map<IJavaProject, Collection<SearchResultGroup>> additionalFirstPass= getReferencingCompilationUnits(typesUsingOtherInParametricDeclaration, new SubProgressMonitor(secondPassMonitor,20,SubProgressMonitor.SUPPRESS_SUBTASK_LABEL), engine);
			nextTypesUsingOtherInParametricDeclaration= new HashSet<IType>();
			allTypesUsingOtherInParametricDeclaration.addAll(typesUsingOtherInParametricDeclaration);
			final Map<ICompilationUnit,SearchResultGroup> groups= CollectorUtil.getCompUnitToGroups(additionalFirstPass);
			for (Iterator<Map.Entry<IJavaProject, Collection<SearchResultGroup>>> iter= additionalFirstPass.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<IJavaProject, Collection<SearchResultGroup>> entry= iter.next();
				Collection<SearchResultGroup> srGroups= entry.getValue();
				if (srGroups == null)
					continue;
				Set<ICompilationUnit> unitsToBeParsed= CollectorUtil.getUnitsToBeParsed(srGroups, processedNow);
				for (Iterator<ICompilationUnit> unitToBeParsed= unitsToBeParsed.iterator(); unitToBeParsed.hasNext();) {
					ICompilationUnit unit= unitToBeParsed.next();
					LogUtil.debugOut(this, "SP PARSING UNIT " +unit.getElementName()); //$NON-NLS-1$
					Checks.checkCompileErrorsInAffectedFile(status, unit.getResource());
				}
				parseGroup(parser, processedNow, creator, thirdPassUnits, engine, nextTypesUsingOtherInParametricDeclaration, groups, secondPassMonitor, entry.getKey(), unitsToBeParsed);
			}
			processed.addAll(processedNow);
			// only types not searched in an earlier round are searched in the next one
			nextTypesUsingOtherInParametricDeclaration.removeAll(allTypesUsingOtherInParametricDeclaration);
		}
		secondPassMonitor.done();
	}

	/**
	 * Splits the units into batches of at most SIZE_BATCH and parses each batch with one
	 * createASTs call. Each unit not yet in processed goes through performFirstPass and is then
	 * added to processed.
	 */
	private void parseGroup(ASTParser parser, final Set<ICompilationUnit> processed, final InferTypeConstraintsCreator creator, final Map<IJavaProject, Set<ICompilationUnit>> thirdPassUnits, final RefactoringSearchEngine2 engine, final Set<IType> typesUsingOtherInParametricDeclaration, final Map<ICompilationUnit,SearchResultGroup> groups, IProgressMonitor monitor, IJavaProject project, Set<ICompilationUnit> unitsToBeParsed) {
		List<ICompilationUnit> batches= new ArrayList<ICompilationUnit>(unitsToBeParsed);
		final int size= batches.size();
		// Ceiling division: 500 units give 1 iteration and 501 give 2. An empty set gives (-1)/500
		// + 1 = 1, because integer division truncates toward zero, so one empty batch is parsed.
		int iterations= (size - 1) / SIZE_BATCH + 1;

		IProgressMonitor subMonitor= new SubProgressMonitor(monitor, 100);
		try {
			subMonitor.beginTask("", 100 * iterations); //$NON-NLS-1$
			subMonitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
			final Map options= Cache.getCompilerOptions(project);
			for (int index= 0; index < iterations; index++) {
				// With 1200 units, index 1 selects positions 500 to 999 and index 2 the last 200.
				final List<ICompilationUnit> iteration= batches.subList(index * SIZE_BATCH, Math.min(size, (index + 1) * SIZE_BATCH));
				// The settings are reapplied before each batch because createASTs returns the
				// parser to its default settings after each use.
				parser.setWorkingCopyOwner(owner);
				parser.setResolveBindings(true);
				parser.setProject(project);
				parser.setCompilerOptions(options);
				final IProgressMonitor subSubMonitor= new SubProgressMonitor(subMonitor, 100);
				try {
					int count= iteration.size();
					subSubMonitor.beginTask("", count * 100); //$NON-NLS-1$
					subSubMonitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
					parser.createASTs(iteration.toArray(new ICompilationUnit[count]), new String[0], new ASTRequestor() {
						public final void acceptAST(ICompilationUnit unit, CompilationUnit node) {
							// A unit enters processed only after its first pass; a unit already
							// there just advances progress.
							if (!processed.contains(unit)) {	
 								Collector.this.performFirstPass(creator, typesUsingOtherInParametricDeclaration, thirdPassUnits, groups, unit, node, engine, new SubProgressMonitor(subSubMonitor, 100));
								processed.add(unit);
							} else {
								subSubMonitor.worked(100);
							}
						}
						public final void acceptBinding(String key, IBinding binding) {
						}
					}, new NullProgressMonitor());
				} finally {
					subSubMonitor.done();
				}
			}
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * One engine serves every search in the run: each search replaces its pattern, while the
	 * owner, filtering, status and scope built from the declared type stay fixed.
	 */
	private RefactoringSearchEngine2 createEngine(IType declaredType, RefactoringStatus status) throws JavaModelException {
		RefactoringSearchEngine2 engine= new RefactoringSearchEngine2();
		engine.setOwner(owner);
		engine.setFiltering(true, true);
		engine.setStatus(status);
		engine.setScope(RefactoringScopeFactory.create(declaredType, false));
		return engine;
	}

	/**
	 * For each project, parses the units that performFirstPass recorded and feeds only those not
	 * yet processed to the creator, with no further searching. The inner finally clears the map
	 * and the outer one calls endCreation, so both happen even when parsing throws.
	 */
	private void startThirdPass(IProgressMonitor monitor, final InferTypeConstraintsCreator creator, ASTParser parser, final Set<ICompilationUnit> processed, Map<IJavaProject, Set<ICompilationUnit>> thirdPassUnits, final RefactoringStatus status) throws JavaModelException {
		try {
			try {
				Set<IJavaProject> keySet= thirdPassUnits.keySet();
				monitor.beginTask("", 100 * keySet.size()); //$NON-NLS-1$
				monitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
				for (Iterator<IJavaProject> iter= keySet.iterator(); iter.hasNext();) {
					IJavaProject project= iter.next();
					final Collection<ICompilationUnit> unitsToBeParsed= thirdPassUnits.get(project);
					if (unitsToBeParsed == null)
						continue;
					for (Iterator<ICompilationUnit> iterator= unitsToBeParsed.iterator(); iterator.hasNext();) {
						ICompilationUnit unit= iterator.next();
						if (!processed.contains(unit)) {
							LogUtil.debugOut(this, "TP PARSING UNIT " +unit.getElementName()); //$NON-NLS-1$
							Checks.checkCompileErrorsInAffectedFile(status, unit.getResource());
						}
					}					
					// Reapplied per project because createASTs resets the parser's settings and
					// each project has its own compiler options.
					parser.setWorkingCopyOwner(owner);
					parser.setResolveBindings(true);
					parser.setProject(project);
					parser.setCompilerOptions(Cache.getCompilerOptions(project));
					IProgressMonitor subsubMonitor= new SubProgressMonitor(monitor,100);
					try {
						subsubMonitor.beginTask("", unitsToBeParsed.size() * 100); //$NON-NLS-1$
						subsubMonitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
						parser.createASTs(unitsToBeParsed.toArray(new ICompilationUnit[unitsToBeParsed.size()]), new String[0], new ASTRequestor() {
							public final void acceptAST(ICompilationUnit unit, CompilationUnit node) {
								if (!processed.contains(unit)) {	
									node.accept(creator);
								}
								// Skipped units advance progress too, so each unit uses up its 100
								// ticks.
								subsubMonitor.worked(100);
							}
							public final void acceptBinding(String key, IBinding binding) {
							}
						}, new NullProgressMonitor());
					} finally  {
						subsubMonitor.done();
					}
				}
			} finally {
				thirdPassUnits.clear();
			}
		} finally {
			creator.endCreation();
			monitor.done();
		}
	}	

	private Map<IJavaProject, Collection<SearchResultGroup>> getReferencingCompilationUnits(Collection<IType> types, IProgressMonitor monitor, RefactoringSearchEngine2 engine) throws JavaModelException {
		try {
			monitor.beginTask("", 100); //$NON-NLS-1$
			monitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
			SearchPattern completePattern= null;
			for (Iterator<IType> iter = types.iterator(); iter.hasNext();) {
				IType type= iter.next();
				LogUtil.debugOut(Collector.class, "SEARCHING FOR " + type.getFullyQualifiedName()); //$NON-NLS-1$
				// java.lang.Object is never searched, so references to it pull in no units.
				if (type.getFullyQualifiedName().equals("java.lang.Object")) //$NON-NLS-1$
					continue;
				// Erasure matching lets parameterized references to the type match whatever their
				// type arguments.
				SearchPattern singlePattern= SearchPattern.createPattern(type, 
							IJavaSearchConstants.REFERENCES, 
							SearchPattern.R_ERASURE_MATCH | SearchPattern.R_CASE_SENSITIVE);
				completePattern= completePattern==null ?  singlePattern : SearchPattern.createOrPattern(completePattern, singlePattern);
				if (parseDeclarations && !type.isInterface()) {
					singlePattern= SearchPattern.createPattern(type, 
							IJavaSearchConstants.DECLARATIONS,
							SearchPattern.R_ERASURE_MATCH | SearchPattern.R_CASE_SENSITIVE);
					completePattern= SearchPattern.createOrPattern(completePattern, singlePattern);
				}
			}
			engine.setPattern(completePattern);			
			engine.searchPattern(new SubProgressMonitor(monitor,100));
			return (Map) engine.getAffectedProjects();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Feeds the unit to the creator first. If search found matches in the unit, it maps them to
	 * AST nodes. From those nodes it records in thirdPassUnits the units referencing matched
	 * methods and fields, and adds the types that use others in parametric declarations to the
	 * given set. Progress is weighted 20, 35, 35 and 10.
	 */
	private void performFirstPass(InferTypeConstraintsCreator creator, final Set<IType> typesUsingOtherInParametricDeclaration, final Map<IJavaProject, Set<ICompilationUnit>> thirdPassUnits, final Map<ICompilationUnit, SearchResultGroup> groups, ICompilationUnit unit, CompilationUnit node, RefactoringSearchEngine2 engine, IProgressMonitor monitor) {
		try {
			monitor.beginTask("", 100); //$NON-NLS-1$
			monitor.setTaskName("Calculating access sets"); //$NON-NLS-1$
			node.accept(creator);
			monitor.worked(20);
			SearchResultGroup group= groups.get(unit);
			// A unit with no search matches contributes constraints but adds nothing for the later
			// passes.
			if (group == null)
				return;
			ASTNode[] nodes= ASTNodeSearchUtil.getAstNodes(group.getSearchResults(), node);
			try {
				CollectorUtil.getMethodReferencingCompilationUnits(thirdPassUnits, nodes, engine);
				monitor.worked(35);
				CollectorUtil.getFieldReferencingCompilationUnits(thirdPassUnits, nodes, engine);
				monitor.worked(35);
				CollectorUtil.getDeclarationReferencingCompilationUnits(typesUsingOtherInParametricDeclaration, nodes);
				monitor.worked(10);
			} catch (JavaModelException exception) {
				JavaPlugin.log(exception);
			}
		} finally {
			monitor.done();
		}
	}
}
