/*
 * Generates the compilation unit handle and the formatted source text of one new type.
 * createTheType builds the text with CodeGenerator inside a temporary working copy, so the
 * collected imports can be applied as edits, and then formats the result. getContent and
 * getCompilationUnit return null until createTheType has run, and a later call overwrites both.
 * Java model and text-location failures are rethrown as InternalCalculationException.
 */
package org.alviNex.inferType3.internal.manipulation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.formatter.DefaultCodeFormatter;
import org.eclipse.jdt.ui.CodeGeneration;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;
import org.alviNex.inferType3.internal.typeCalc.hierarchy.NewTCType;
import org.alviNex.inferType3.internal.util.InternalCalculationException;

@SuppressWarnings("restriction")
public class TypeCreator
{
  private final IJavaProject javaProject;
  private final NewTCType newTCType;
  private String content;
  private ICompilationUnit compilationUnit;
  
  public TypeCreator(NewTCType newType, IJavaProject javaProject)
  {
    this.newTCType = newType;
    this.javaProject = javaProject;
  }
  public String getContent()
  {
    return this.content;
  }
  public ICompilationUnit getCompilationUnit()
  {
    return this.compilationUnit;
  }
  public void createTheType() throws CoreException
  {
    try
    {
      this.compilationUnit = GenerationUtil.createCompilationUnit(this.newTCType.getTypeName(), this.javaProject);
      // The working copy is edited to apply the imports, and the finally block discards it even
      // when generation fails.
      ICompilationUnit cuWorkingCopy = this.compilationUnit.getWorkingCopy(null);
      try
      {
        // The import rewrite is passed to the code generators so that each type they reference is
        // recorded for import.
        ImportRewrite importRewrite = StubUtility.createImportRewrite(cuWorkingCopy, false);
        /**
         * content: compilation unit contents, just a some text, before this
         * method call this.compilationUnit has to be set
         */
        StringBuffer contents = new StringBuffer();
        String typeComment = CodeGenerator.getTypeComment(this.newTCType.getTypeName(), this.compilationUnit);
        contents.append(CodeGenerator.getTypeBeginning(this.newTCType, importRewrite));
        contents.append(CodeGenerator.getMethodDeclarations(this.newTCType, importRewrite));
        // Closes the type body opened by getTypeBeginning.
        contents.append(CodeGenerator.getLineDelimitter()).append('}');
        this.content = CodeGeneration.getCompilationUnitContent(this.compilationUnit, typeComment, contents.toString(), CodeGenerator.getLineDelimitter());
        // The buffer must hold the generated text before rewriteImports, because the import edits
        // are applied to this text.
        cuWorkingCopy.getBuffer().setContents(this.content);
        // add imports
        TextEdit edits = importRewrite.rewriteImports(null);
        JavaModelUtil.applyEdit(cuWorkingCopy, edits, false, null);
        // Re-read so that content includes the inserted import declarations.
        this.content = cuWorkingCopy.getSource();
      }
      finally
      {
        cuWorkingCopy.discardWorkingCopy();  
      }
      
      try
      {
        //Format the text
        CodeFormatter codeFormatter = new DefaultCodeFormatter();
        // The whole unit is formatted from offset 0 to its length, with no initial indentation.
        TextEdit te = codeFormatter.format(
            CodeFormatter.K_COMPILATION_UNIT,
            this.content, //String to format 
            0, //Initial indentation
            this.content.length(), //Length to format
            0, //Indentation increment
            CodeGenerator.getLineDelimitter() //Line delimiter
      );
      
        
        Document doc = new Document(this.content);
        // When format returns null, the unformatted text is kept.
        if(te != null)
          te.apply(doc);
        this.content = doc.get();
      }
      catch (BadLocationException e)
      {
        throw new InternalCalculationException(e.toString());
      }
    }
    catch(JavaModelException e)
    {
      throw new InternalCalculationException(e.toString());
    }
  }
}
