package org.alviNex.inferType3.internal.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * CoreException carrying an ERROR status under the plug-in id "org.alviNex.inferType3", with code 0
 * and no cause.
 */
public class InternalCalculationException extends CoreException {
    private static final long serialVersionUID = 1L;

    public InternalCalculationException(String errorMessage) { 
        super(new Status(IStatus.ERROR,
        		"org.alviNex.inferType3",
        		0,
        		errorMessage,
        		null));
    }
}
