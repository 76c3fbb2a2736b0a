/*
 * Leaf node for a bare variable name, checked as a simple identifier and stored upper-cased for
 * code generation when built from its token. It answers whether a reference needs symbol-table
 * support, based on the enclosing function definition and the assembler's locals, or on the name
 * matching a fixed set of scope names. Outside functions it declares page variables in the
 * translation context, and it can find the variable definition that encloses it.
 */
package coldfusion.compiler;

import coldfusion.util.FastHashtable;

/**
 * Represents a simple variable reference in a program, e.g. "a".
 */

public final class ASTsimpleVariableReference extends VariableReference
{
	private boolean isImplicitVariable = false;
	
    private static String [] potentialBuiltinScopeNameList = { "SERVER", "APPLICATION", "SESSION",
                "REQUEST", "VARIABLES", "CGI", "HTTP", "FILE", "URL", "FORM", "COOKIE", "CLIENT", "FLASH"};

    /**
     * Only the keys matter; the stored value is never read here, since isBuiltinScopeName checks
     * keys alone.
     */
    private static FastHashtable potentialBuiltinScopeNames = new FastHashtable();
    static {
        for ( int index = 0; index < potentialBuiltinScopeNameList.length; index++){
            potentialBuiltinScopeNames.put(potentialBuiltinScopeNameList[index], "junk");
        }
    }

    private boolean isBuiltinScopeName(String name) {
        return potentialBuiltinScopeNames.containsKey(name);
    }

    private ASTsimpleVariableReference(int id) {
        super(id);
		setType(Object.class);
    }

    ASTsimpleVariableReference(Token tok) {
        this(VARIABLE_REFERENCE);
        init(tok);
    }

    private void init(Token tok) {
        // Upper-cased before validation, so a token "myVar" gives codegen name "MYVAR" while
        // getVariableName still returns "myVar" from the start token.
        codegenVarName = tok.image.toUpperCase();
        if( !CFMLParserBase.isValidSimpleIdentifier(codegenVarName) ){
            throw new InvalidIdentifierException(tok);
        }
        setStartToken(tok);
    }

    public String getVariableName() { return getStartToken().image; }

    public String getCodegenVariableName() { return codegenVarName; }

    public void accept(JJTreeVisitor cfml) throws ParseException
    {
        cfml.visit(this);
        // node has no children
    }

    boolean referenceNeedsSymTabSupport(StmtAssembler assmbler) {
	    return referenceNeedsSymTabSupport(assmbler, false);
	}

	// Inside a function, when forAssigning is true, returns false if a local
	// variable of this name is already declared.

	boolean referenceNeedsSymTabSupport(StmtAssembler assmbler,
					    boolean forAssigning) {
		boolean retVal = false;

		// Inside a function a read always needs support; an assignment does not when the assembler
		// already has a local of this name, and otherwise needs it unless the function lists the
		// name as local. Outside a function only the scope names above need it, e.g. "URL" gives
		// true and "X" false.
		ASTfunctionDefinition def = getFunctionDef();
		if ( def != null) {
			if (!forAssigning) {
			    return true;
			} else {
			// otherwise, check if a local variable of this name is already
				// declared.  In that case, return false.
				if ( assmbler.findLocal(codegenVarName) != null) {
					return false;
				}
			}
		}

	    // see if it IS in the list of local symbols for the function
		if ( def != null ) {
			if ( !def.isLocalReference(codegenVarName) ) {
			    retVal = true;
			}
		} else if ( isBuiltinScopeName(codegenVarName) ) {
		    retVal = true;
		}
		return retVal;
	}

    void declareVariable(String varName)
    {
        // Only page-level, non-scope names are declared, with the implicit flag current at that
        // moment, so setImplicitVariable must run before this call to take effect.
        if( getFunctionDef() == null && !isBuiltinScopeName(varName) )
        {
	        getTranslationContext().declarePageVariable(varName, isImplicitVariable);
		}
        return;
    }

    public class InvalidIdentifierException extends ParseException
    {
        InvalidIdentifierException( Token t )
        {
            super( t );
        }
    }

    public ASTvariableDefinition getVariableDefinition()
    {
        // Climbs from the parent and stops with null at the page root or an enclosing function
        // definition, so a definition outside the current function is never returned.
        Node node = jjtGetParent();
        while( null != node )
        {
            if( node instanceof ASTvariableDefinition )
            {
                return ( ASTvariableDefinition )node;
            }
            if( node instanceof ASTstart || node instanceof ASTfunctionDefinition )
            {
                return null;
            }
            node = node.jjtGetParent();
        }
        return null;
    }


	public boolean isImplicitVariable() {
		return isImplicitVariable;
	}

	public void setImplicitVariable(boolean isImplicitVariable) {
		this.isImplicitVariable = isImplicitVariable;
	}


	private String codegenVarName;
}
