/*
 * Narrows the declared type of one selected element using a type-constraint model.
 * checkInitialConditions builds the model and a type hierarchy for the declared type, runs a
 * Collector that creates working copies under a private owner, computes access sets and proposes a
 * new type name. checkFinalConditions then runs the type calculation with the current options and
 * lets a Manipulation compute the edits, and createChange returns those edits. Each phase reads
 * fields set by the one before it (model, typeHierarchy, manipulation), so the three must run in
 * that order. The static Cache is cleared at construction and after the initial check when
 * clearCache is true.
 */
package org.alviNex.inferType3;

import java.io.IOException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.internal.corext.refactoring.typeconstraints.types.TypeEnvironment;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alviNex.inferType3.internal.constraintModel.InferTypeConstraintsModel;
import org.alviNex.inferType3.internal.constraintModel.creation.Collector;
import org.alviNex.inferType3.internal.constraintModel.util.InferTypeGmlHandler;
import org.alviNex.inferType3.internal.constraintModel.util.SelectedElement;
import org.alviNex.inferType3.internal.manipulation.Manipulation;
import org.alviNex.inferType3.internal.typeCalc.AccessSet;
import org.alviNex.inferType3.internal.typeCalc.AccessSetCalculation;
import org.alviNex.inferType3.internal.typeCalc.TypeCalculation;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.BindingWrapper;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.ExistingTCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TCType;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.TypeHierarchy;
import org.alviNex.inferType3.internal.util.Cache;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

public final class InferTypeRefactoring extends Refactoring {

	public static final String MSG_INTERNAL_ERROR = "Internal error";
	public static final String MSG_CREATING_CHANGES = "Creating changes";
	public static final String MSG_CALCULATING_ACCESS_SETS = "Calculating access sets";

	/**
	 * An owner of its own, so JavaCore.getWorkingCopies(owner) returns only the copies made for
	 * this refactoring, which resetWorkingCopies can then discard.
	 */
	private final WorkingCopyOwner owner = new WorkingCopyOwner() {};
	
	private SelectedElement selectedElement; 
	private TypeHierarchy typeHierarchy;
	private InferTypeConstraintsModel model;
	private Manipulation manipulation;
	/**
	 * Caches the result of the first final check; later calls return it unchanged.
	 */
	private RefactoringStatus finalStatus;
	private boolean clearCache;

	/**
	 * The option fields must be set before the phase that reads them. The initial check reads
	 * ignoreSuperfluousMethods and newPackageName; the final check reads the rest.
	 */
	private boolean noAbstractClasses = false;
	private boolean changeTypeArguments = true;
	private boolean redeclareDEs = true;
	/**
	 * Proposed by the initial check; setNewTypeName can replace it before the final check.
	 */
	private String newTypeName;
	private Iterable<BindingWrapper> checkedMembers;
	private Iterable<ExistingTCType> checkedInterfaces;
	private String newPackageName;
	private boolean ignoreSuperfluousMethods = false;

	
	
	/**	Constructor.
	 * @param declarationElement element whose declared type should be checked
	 */
	public InferTypeRefactoring(SelectedElement declarationElement) {
		// Defaults to clearing the cache.
		this(declarationElement, true);
	}
	
	/**	Constructor.
	 * @param declarationElement element whose declared type should be checked
	 * @param clearCache whether the cache is cleared on creation and after the initial check
	 */
	public InferTypeRefactoring(SelectedElement declarationElement, boolean clearCache) {
		selectedElement = declarationElement; 
		this.clearCache = clearCache;
		if (clearCache) {
			// Cache.clearAll is a static call, so it empties the cache for every user, not just
			// this instance.
			Cache.clearAll();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Working copies of this owner are discarded after the initial check, and again when the
		// refactoring is garbage collected.
		resetWorkingCopies();
	}

	private void resetWorkingCopies() {
		ICompilationUnit[] units = JavaCore.getWorkingCopies(owner);
		for (ICompilationUnit unit: units) {
			// Errors are ignored so that one failing unit does not stop the others from being
			// discarded.
			try {
				unit.discardWorkingCopy();
			}
			catch (Exception e) { 
				// ignored
			}
		}
	}

	@Override
	public final RefactoringStatus checkFinalConditions(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
		Assert.isNotNull(monitor);
		// Because of this early return, option changes made after the first final check have no
		// effect.
		if (finalStatus != null) {
			return finalStatus;
		}
		finalStatus = new RefactoringStatus();
		try {
			monitor.beginTask("", 100); //$NON-NLS-1$
			monitor.setTaskName(MSG_CREATING_CHANGES);
			
			// Uses the model and hierarchy from the initial check, which must have completed
			// without a fatal error.
			TypeCalculation typeCalculation = new TypeCalculation(model, typeHierarchy, noAbstractClasses, changeTypeArguments);
			typeCalculation.determineTypes(newTypeName, checkedMembers, checkedInterfaces, redeclareDEs, finalStatus); 
			monitor.worked(15);
			// After a fatal type-calculation error, manipulation stays null and getNumberOfChanges
			// reports 0.
			if (!finalStatus.hasFatalError()) { 
				this.manipulation = new Manipulation(model, typeHierarchy, selectedElement);
				manipulation.calculateChanges(new SubProgressMonitor(monitor, 85), finalStatus, redeclareDEs, getValidationContext());
			}
		}
		catch (InternalCalculationException e) {
			// The message is recorded as a fatal error in the same cached status.
			finalStatus.addFatalError(e.getMessage());
		}
		finally {
			monitor.done();
		}
		return finalStatus;
	}
	
	@Override
	public final RefactoringStatus checkInitialConditions(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
		Assert.isNotNull(monitor);
		RefactoringStatus status = new RefactoringStatus();
		// ExternalInferTypeRunnable passes null when no element is at the given position.
		if (selectedElement == null)
			return RefactoringStatus.createFatalErrorStatus("No declaration element at the given position");
		try {
			TypeEnvironment environment = new TypeEnvironment();
			model = new InferTypeConstraintsModel(environment, selectedElement);
			IJavaElement typeElement = selectedElement.getDeclaredType().getJavaElement();
			// A Java element that is not an IType is treated like a missing type.
			IType declaredType = typeElement instanceof IType ? (IType) typeElement : null;
			// Object, String, and primitive types, void and type variables (which have no IType) end
			// the check with a fatal error before any hierarchy is built, so typeHierarchy and
			// newTypeName stay unset.
			if (declaredType == null || declaredType.getFullyQualifiedName().equals("java.lang.Object") || declaredType.getFullyQualifiedName().equals("java.lang.String"))
				status.addFatalError("Declared type is already minimal");
			else {
				typeHierarchy = new TypeHierarchy(declaredType, false, false);
				// Collection covers the Java project that holds the selected binding's element,
				// using this refactoring's working-copy owner.
				Collector collector = new Collector(owner, model, selectedElement.getBinding().getJavaElement().getJavaProject(), typeHierarchy, false, false, false, false, false, false);
				collector.run(monitor, status);
				// Reads ignoreSuperfluousMethods, so that setter must be called before this check.
				AccessSetCalculation.calculate(model, typeHierarchy, status, ignoreSuperfluousMethods);
				// Reads newPackageName, so setNewPackageName must be called first for it to count.
				newTypeName = typeHierarchy.getNewTypeName(model.getSelectedConstraintVariable(), newPackageName);
			}
		}
		catch (InternalCalculationException e) {
			status.addFatalError(e.getMessage());
		}
		finally {
			// This runs on success and on error alike, so working copies are always discarded once
			// collection ends.
			if (clearCache) {
				Cache.clearAll();
			}
			// Collection is over: its working copies are no longer needed.
			resetWorkingCopies();
		}
		return status;
	}
	
	@Override
	public final Change createChange(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
		Assert.isNotNull(monitor);
		try {
			monitor.beginTask("", 1); //$NON-NLS-1$
			monitor.setTaskName("Modifing files");
			// The changes were already computed in the final check, so this step counts as a
			// single unit of work.
			return manipulation.getAllChanges();
		} 
		finally {
			monitor.done();
		}
	}

	/* --------------------------------------------------------------- */

	public void setNoAbstractClasses(boolean selection) {
		noAbstractClasses = selection;
	}
	
	public boolean isNoAbstractClasses() {
		return noAbstractClasses;
	}

	public boolean isChangeTypeArguments() {
		return changeTypeArguments;
	}
	
	public void setChangeTypeArguments(boolean selection) {
		changeTypeArguments = selection;
	}
	
	public AccessSet getAccessSet() throws JavaModelException {
		// Returns the access set of the selected constraint variable; the model exists only after
		// the initial check.
		return InferTypeConstraintsModel.getAccessSet(model.getSelectedConstraintVariable());
	}
	
	public TypeHierarchy getTypeHierarchy() {
		return typeHierarchy;
	}

	public void setCheckedMembers(Iterable<BindingWrapper> checkedMembers, Iterable<ExistingTCType> checkedInterfaces) {
		this.checkedMembers = checkedMembers;
		this.checkedInterfaces = checkedInterfaces;
	}
	
	public static final int ERROR_CODE_TYPE_ARGUMENT_MODIFICATION_NECESSARY = 1;

	public String getNewTypeName() {
		return newTypeName;
	}

	public void setNewTypeName(String name) {
		newTypeName = name;
	}

	public boolean isRedeclareDEs() {
		return redeclareDEs;
	}

	public void setRedeclareDEs(boolean redeclareDEs) {
		this.redeclareDEs = redeclareDEs;
	}

	public String getFittingExistingTypeName() throws JavaModelException {
		// Returns null when the hierarchy has no existing type that fits the access set.
		TCType existingType = typeHierarchy.getFittingExistingType(getAccessSet()); 
		if (existingType != null) {
			return existingType.getTypeName();
		}
		else {
			return null;
		}
	}
	
	public String getOtherMemberDescription() {
		return typeHierarchy.getOtherMemberDescription();
	}
	
	public void setForceNew(boolean forceNew) {
		// Delegates to the hierarchy, which exists only after a successful initial check.
		typeHierarchy.setForceNewInitial(forceNew);
	}

	/**
	 * Exports the constraint graph of this refactoring as GML.
	 * @param fileName Name of the file to export to.
	 * @param elementEdges passed on to the GML writer
	 * @param onlyTraversed passed on to the GML writer
	 * @throws JavaModelException
	 * @throws IOException
	 */
	public void exportGraph(String fileName, boolean elementEdges, boolean onlyTraversed) throws JavaModelException, IOException {
		InferTypeGmlHandler.writeGml(fileName, elementEdges, onlyTraversed, model, typeHierarchy);
	}

	
	@Override
	public String getName() {
		return "Infer Type"; //$NON-NLS-1$
	}

	public int getNumberOfChanges() {
		// Reports 0 until the final check has created a Manipulation.
		return (manipulation == null ? 0 : manipulation.getNumberOfChanges());
	}

	public void setNewPackageName(String newPackageName) {
		this.newPackageName = newPackageName;
	}

	public String getNewPackageName() {
		return newPackageName;
	}

	public void setIgnoreSuperfluousMethods(boolean ignoreSuperfluousMethods) {
		this.ignoreSuperfluousMethods = ignoreSuperfluousMethods;
	}
}
