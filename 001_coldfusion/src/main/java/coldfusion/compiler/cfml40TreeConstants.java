/*
 * Numbers the node kinds of the cfml40 syntax tree and gives each kind a printable name.
 */
package coldfusion.compiler;

public interface cfml40TreeConstants
{
  /**
   * The ids run from 0 to 29 without gaps, which lets them serve directly as indexes into
   * jjtNodeName.
   */
  public int JJTPCDATA = 0;
  public int JJTCFTAG = 1;
  public int JJTVOID = 2;
  public int JJTCFSCRIPTSTATEMENT = 3;
  public int JJTCFSCRIPT = 4;
  public int JJTRETURNSTATEMENT = 5;
  public int JJTARRAYINITIALIZER = 6;
  public int JJTSTRUCTINITIALIZER = 7;
  public int JJTEVALCFOUTPUT = 8;
  public int JJTCFBREAK = 9;
  public int JJTCFCONTINUE = 10;
  public int JJTCFLOOP = 11;
  public int JJTCFTRY = 12;
  public int JJTCFFINALLY = 13;
  public int JJTCFCATCH = 14;
  public int JJTCFRETHROW = 15;
  public int JJTVARIABLEDEFINITION = 16;
  public int JJTCFIMPORT = 17;
  public int JJTCFSWITCH = 18;
  public int JJTCFCASE = 19;
  public int JJTEXPRLIST = 20;
  public int JJTTAGATTRIBUTE = 21;
  public int JJTCFFUNCTION = 22;
  public int JJTPARAMETERDEFINITION = 23;
  public int JJTCFARGUMENT = 24;
  public int JJTCFPROPERTY = 25;
  public int JJTSTART = 26;
  public int JJTOPERATOR = 27;
  public int JJTLITERAL = 28;
  public int JJTFUNCPARAMS = 29;


  /**
   * Indexed by the constants above, so the order must match them: jjtNodeName[JJTCFLOOP] is entry
   * 11, cfloop. A new node kind needs its name at the same position as its id.
   */
  public String[] jjtNodeName = {
    "pcdata",
    "cftag",
    "void",
    "cfscriptStatement",
    "cfscript",
    "returnStatement",
    "ArrayInitializer",
    "StructInitializer",
    "evalcfoutput",
    "cfbreak",
    "cfcontinue",
    "cfloop",
    "cftry",
    "cffinally",
    "cfcatch",
    "cfrethrow",
    "variableDefinition",
    "cfimport",
    "cfswitch",
    "cfcase",
    "exprlist",
    "tagAttribute",
    "cffunction",
    "parameterDefinition",
    "cfargument",
    "cfproperty",
    "start",
    "operator",
    "literal",
    "funcparams",
  };
}
