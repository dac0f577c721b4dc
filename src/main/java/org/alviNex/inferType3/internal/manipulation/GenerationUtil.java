/*
 * Static helpers that turn JDT model elements and bindings into source fragments, plus one helper
 * that creates the handle and package for a new compilation unit. The list builders join their
 * items with commas or " & " and obtain every type name from the ImportRewrite, which records
 * imports as a side effect. The modifier builders end each keyword with a space, so their output
 * can be placed directly in front of a return type.
 */
package org.alviNex.inferType3.internal.manipulation;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;

public class GenerationUtil {
  /** create compilation unit in <code>javaProject</code> */
  public static ICompilationUnit createCompilationUnit(String fqName, IJavaProject javaProject) throws JavaModelException {
    // For "a.b.C" this gives type "C" and package "a.b"; a name without a dot gives the default
    // package "".
    String typeName= getSimpleTypeName(fqName);
    String packageName= getPackageName(fqName);

    // get root path for packageFragment
    IClasspathEntry[] classpathEntries= javaProject.getRawClasspath();
    IPath sourcePath= null;
    for (IClasspathEntry element: classpathEntries) {
      int entryKind= element.getEntryKind();
      // Only the first source entry of the raw classpath is used, even when the project has
      // several source folders.
      if (entryKind == IClasspathEntry.CPE_SOURCE) {
        sourcePath= element.getPath();
        break;
      }
    }
    // A project without any source entry leads to an unchecked exception, not a
    // JavaModelException.
    if (sourcePath == null)
      throw new RuntimeException("no source folder");

    IPackageFragmentRoot sourceFolder= javaProject.findPackageFragmentRoot(sourcePath);
    IPackageFragment packageFragment = sourceFolder.createPackageFragment(packageName, true, null);
    // This returns a handle named after the simple type; the unit's content is not created here.
    return packageFragment.getCompilationUnit(typeName + ".java");
  }

  /** get the modifiers of <code>methodBinding</code> */
  public static StringBuffer getModifiers(IMethodBinding methodBinding, boolean createAbstractMethod) {
    // Reads the flags from the binding and delegates to the int overload.
    int modifiers= methodBinding.getModifiers();
    return getModifiers(modifiers, createAbstractMethod);
  }

  /** get the source text of the modifier flags <code>modifiers</code> */
  public static StringBuffer getModifiers(int modifiers, boolean createAbstractMethod) {
    // Only public, protected, private and static are carried over; final, synchronized, native and
    // similar flags are dropped. "abstract " is appended when requested, so a public static
    // binding with true yields "public static abstract ".
    StringBuffer sBuf= new StringBuffer();
    if (Modifier.isPublic(modifiers))
      sBuf.append("public ");
    if (Modifier.isProtected(modifiers))
      sBuf.append("protected ");
    if (Modifier.isPrivate(modifiers))
      sBuf.append("private ");
    if (Modifier.isStatic(modifiers))
      sBuf.append("static ");
    
    if (createAbstractMethod)
      sBuf.append("abstract ");
    return sBuf;
  }
  
  /** get a StringBuffer containing the parameter list of <code>methodBinding</code> */
  public static StringBuffer getParametersList(IMethodBinding methodBinding, IMethod originalMethod, ImportRewrite importRewrite) throws JavaModelException {
    // Names come from the source method and types from the binding, which may be parameterized, so
    // both must list the same number of parameters.
    String[] parameterNames= originalMethod.getParameterNames();
    StringBuffer sBuf= new StringBuffer();
    ITypeBinding[] types= methodBinding.getParameterTypes();
    for (int i= 0; i < types.length; i++) {
      ITypeBinding typeBinding= types[i];
      String sep= " ";
      // The last parameter of a varargs method is printed as its component type plus "...", so
      // String[] args becomes "String... args".
      if (methodBinding.isVarargs() && i == types.length -1 ) {
        typeBinding= typeBinding.getComponentType();
        sep= "... ";
      }
      
      sBuf.append(importRewrite.addImport(typeBinding)).append(sep).append(parameterNames[i]);
      if (i < types.length -1 )
        sBuf.append(", ");
    }
      
    return sBuf;
  }
  
  /** get a StringBuffer containing the exception list of <code>methodBinding</code> */
  public static StringBuffer getExceptionsList(IMethodBinding methodBinding, ImportRewrite importRewrite) {
    // When the method declares no exceptions an empty buffer is returned, and the caller then
    // leaves out the throws clause.
    StringBuffer sBuf= new StringBuffer();
    ITypeBinding[] exceptionTypes= methodBinding.getExceptionTypes();
    for (int i= 0; i < exceptionTypes.length; i++) {
      sBuf.append(importRewrite.addImport(exceptionTypes[i]));
      if (i < exceptionTypes.length -1)
        sBuf.append(", ");
    }
    
    return sBuf;
  }
  
  /** get a StringBuffer containing the type parameter list of <code>methodBinding</code> */
  public static StringBuffer getTypeParameterList(IMethodBinding methodBinding, ImportRewrite importRewrite) {
    return getTypeParameterList(methodBinding.getTypeParameters(), importRewrite);
  }

  /** get a StringBuffer containing the type parameter list built from <code>typeParameters</code> */
  public static StringBuffer getTypeParameterList(ITypeBinding[] typeParameters, ImportRewrite importRewrite) {
    // Builds the text between angle brackets without the brackets themselves. For example, T with
    // bounds Number and Comparable<T>, followed by U, gives "T extends Number & Comparable<T>, U".
    // An empty array gives an empty buffer.
    StringBuffer sBuf= new StringBuffer();
    for (int i= 0; i < typeParameters.length; i++) {
      sBuf.append(importRewrite.addImport(typeParameters[i]));
      ITypeBinding[] bounds= typeParameters[i].getTypeBounds(); 
      for (int boundIndex= 0; boundIndex < bounds.length; boundIndex++) {
        if (boundIndex == 0)
          sBuf.append(" extends ");
        sBuf.append(importRewrite.addImport(bounds[boundIndex]));
        if (boundIndex < bounds.length - 1)
          sBuf.append(" & ");
      }
      if (i < typeParameters.length -1 )
        sBuf.append(", ");
    }
    
    return sBuf;
  }

	/**
	 * Returns the Javadoc exactly as it appears in the declaring unit's buffer, including its
	 * delimiters. It returns an empty string when the method has no Javadoc range.
	 */
	public static String getJavadoc(IMethod method) throws JavaModelException {
		ISourceRange range= method.getJavadocRange();
		ICompilationUnit compilationUnit= method.getCompilationUnit();
		// without a compilation unit or buffer no Javadoc text is available
		if (range != null && compilationUnit != null) {
			IBuffer buffer= compilationUnit.getBuffer();
			if (buffer != null)
				return buffer.getText(range.getOffset(), range.getLength());
		}
		return "";
	}
  
  /** get the simple type name from <code>fullyQualifiedTypeName</code> */
  private static String getSimpleTypeName(String fullyQualifiedTypeName) {
    // lastIndexOf returns -1 when there is no dot, so the whole name is returned.
    return fullyQualifiedTypeName.substring(fullyQualifiedTypeName.lastIndexOf('.') + 1);    
  }

  /** get the package name from <code>fullyQualifiedTypeName</code> */
  private static String getPackageName(String fullyQualifiedTypeName) {
    // A name without a dot belongs to the default package, whose name is the empty string.
    if (fullyQualifiedTypeName.lastIndexOf('.') < 0)
      return "";
    return fullyQualifiedTypeName.substring(0, fullyQualifiedTypeName.lastIndexOf('.'));    
  }

}
