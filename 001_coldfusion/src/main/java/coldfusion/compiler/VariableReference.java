/*
 * Builds the variable-reference nodes of the expression tree from a dotted name token such as
 * a.b.c, turning it into a chain in which each node keeps the node below it as its stem. All
 * factories but the index-only array one go through resolveStructOperators, which splits the
 * token, makes a simple reference for the first part, gathers the remaining parts into one
 * structure reference, and for method calls ends the chain with a runtime call named by the last
 * part. associateParent links each new node above the previous one, and setParser and
 * setNamedAttribute keep the stem field in step along the chain.
 */
package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;

import java.util.StringTokenizer;

/**
 * All references to any kind of variable inherit from this class.
 */
abstract public class VariableReference extends ExprNode {
    
    /**
     * Node ids for reference kinds; they sit far above the ids 0 to 29 in cfml40TreeConstants, so
     * the two sets do not overlap.
     */
    static final int ARRAY_REFERENCE =         10000;
    static final int RUNTIME_CALL =            10001;
    static final int VARIABLE_REFERENCE =      10002;
    static final int STRUCT_REFERENCE =        10003;
    static final int LOCAL_REFERENCE =         10004;
    static final int STATIC_REFERENCE =        10005;
    static final int FIELD_REFERENCE =         10006;

    /**
     * Cleared by associateParent once another reference is built on top, so only the outermost
     * node of a chain keeps true.
     */
    boolean isLeafReference = true;
    private VariableReference stem;
    
    protected VariableReference(int id) {
        super(id);
    }
    
    public VariableReference getStem() {
        return stem;
    }
    
    void setStem(VariableReference stem) {
        this.stem = stem;
        setNamedAttribute("STEM", stem);
    }
    
    static VariableReference createSimpleReference(
        Token t, 
        VariableReference root, 
        CFMLParserBase parser) {
        return resolveStructOperators(root, t, parser, false);
    }
    
    static ASTarrayReference createArrayReference(
        Token t, 
        ExprNode index, 
        VariableReference root, 
        CFMLParserBase parser) {
        return new ASTarrayReference(
            resolveStructOperators(root, t, parser, false), index, parser);
    }
    
    static ASTarrayReference createArrayReference(
        ExprNode index, 
        VariableReference root, 
        CFMLParserBase parser) {
        return new ASTarrayReference(root, index, parser);    
    }
    
    static VariableReference createMethodCall(
        Token t, 
        ASTfuncparams param, 
        VariableReference root, 
        cfml40 parser) {
        ASTruntimeCall result = (ASTruntimeCall) 
            resolveStructOperators(root, t, parser, true);
        result.setArguments(param);
        return result;
    }
    
    /**
     * Handles the new operator: the class name comes from the expression exp when given, otherwise
     * from the literal image of t1, and in both cases is typed Object.
     */
    static VariableReference createMethodCall(
        ExprNode exp, 
        Token t1,
        ASTfuncparams param, 
        cfml40 parser) {
        
        // The new operator becomes a call to _createobject.
        Token methodNameTok = Token.newToken(0);
        methodNameTok.image = "_createobject";

        // A dot-free name with no root takes the simple path, so the result is a runtime call
        // whose stem is a simple reference of the same name.
        ASTruntimeCall result = (ASTruntimeCall) resolveStructOperators(null, 
                                                                        methodNameTok, 
                                                                        parser, 
                                                                        true);
        result.setArguments(param);
        result.setNew(true);
        
        if(exp != null)
        {
            result.setNamedAttribute("newCfcName",exp);
            result.setNewArgumentCfc(exp);
            exp.jjtSetParent(result);
            exp.setType(Object.class);
        }
        else
        {
            ASTliteral cfcName = new ASTliteral(t1.image);
            cfcName.setType(Object.class);
            result.setNewArgumentCfc(cfcName);
        }
        
        return result;
    }
    
    /**
     * Worked case: image a.b.c with no root and no call gives simple reference a as stem of one
     * structure reference with keys B and C, upper-cased unless case is preserved. As a call,
     * a.b.f gives key B only with runtime call f on top; a.f gives no structure reference, so the
     * call sits directly on a.
     */
    private static VariableReference resolveStructOperators(
        VariableReference root, 
        Token t, 
        CFMLParserBase parser,
        boolean isMethodCall) {
        VariableReference result = null;
        String functionName = null;
        // With a root from a preceding expression, even a dot-free name goes down the tokenizer
        // path and becomes a one-key structure reference on that root.
        boolean hasNoDots = t.image.indexOf('.') == -1;
        boolean isSimpleReference = hasNoDots && root == null;
        
        if (t.image.endsWith(".")) {
            throw new InvalidEndDotException(t);
        }

        if (hasNoDots && root == null) {
            result = new ASTsimpleVariableReference(t);
            if (isMethodCall) {
                functionName = t.image;
            }
        } else {
            StringTokenizer tokenizer = new StringTokenizer(t.image, ".");
            // Without a preceding expression the first dotted part
            // becomes the root reference.
            if (root == null) {
                Token tPrime = Token.copyToken(t);
                tPrime.image = nextToken(tokenizer);
                root = new ASTsimpleVariableReference(tPrime);
            }
            
            // A call keeps the last part back as the function name, so it is not counted as a key.
            int nStructKeys = isMethodCall 
                ? tokenizer.countTokens() - 1 
                : tokenizer.countTokens();
            if (nStructKeys > 0) {
                String keys[] = new String[nStructKeys];
                for (int i = 0; i < nStructKeys; i++) {
                	// Key case follows the application's preserveCaseForSerialize setting,
                	// otherwise the PRESERVECASEFORSERIALIZE system property.
                	ApplicationScope appScope = null;
                	// The case choice is looked up anew for each key; a missing application name
                	// or scope falls back to the system property, and a property value Cast cannot
                	// read as boolean means upper case.
                	if(FusionContext.getCurrent().getApplicationName() != null)
                		appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
                	if(appScope != null) {
                		if(appScope.getApplicationSettings().getPreserveCaseForSerialize())
                			keys[i] = nextToken(tokenizer);
                		else
                			keys[i] = nextToken(tokenizer).toUpperCase();
                	} else {
                		try {
                			boolean preservecase = Cast._boolean(System.getProperty("PRESERVECASEFORSERIALIZE", "false"));
                			if(preservecase)
                				keys[i] = nextToken(tokenizer);
                			else
                				keys[i] = nextToken(tokenizer).toUpperCase();
                		} catch(Exception e) {
                			keys[i] = nextToken(tokenizer).toUpperCase();
                		}
                	}
                }
                result = new ASTstructureReference(keys);
            }
            if (isMethodCall) {
                functionName = nextToken(tokenizer);
            }
        }
        
        // Links the structure reference onto the root only when both exist; for a dot-free name
        // with no root, result is the simple reference itself and needs no link.
        if (root != null && result != null) {
            associateParent(root, result);
        }
        
        // A plain reference must have produced a node by now; only a call may still have none,
        // when no keys were left before the function name.
        if (!isMethodCall && result == null) {
            throw new IllegalStateException("result == null");
        }
        
        if (isMethodCall) {
            ASTruntimeCall resultPrime = new ASTruntimeCall(functionName, t);
            resultPrime.setSimpleReference(isSimpleReference);   
            if (result != null) {
                associateParent(result, resultPrime);
            } else {
                if (root == null) {
                    Token tPrime = Token.copyToken(t);
                    tPrime.image = functionName;
                    root = new ASTsimpleVariableReference(tPrime);
                }
                associateParent(root, resultPrime);
            }
            result = resultPrime;
        }
        
        // Parser and start token go on the outermost node, which is what the caller receives.
        result.setParser(parser);
        result.setStartToken(t);
        return result;
    }
    
    /**
     * Initialize the parser field in the stem and in this node.
     */
    void setParser(CFMLParserBase p) {
        // Walks the whole stem chain so every node of a dotted reference shares the same parser.
        if (stem != null) {
            stem.setParser(p);
        }
        super.setParser(p);
    }
    
    /**
     * Keeps the stem field in step when the STEM attribute is set directly, not only through
     * setStem.
     */
    public void setNamedAttribute(String key, Node value) {
        super.setNamedAttribute(key, value);
        if ("STEM".equals(key) && value instanceof VariableReference) {
            stem = (VariableReference) value;
        }
    }
    
    /**
     * Reads root's parent before overwriting it: the leaf takes root's place under that parent,
     * then root becomes the leaf's child and stem.
     */
    private static void associateParent(VariableReference root, VariableReference leaf) {
        leaf.jjtSetParent(root.jjtGetParent());
        leaf.setStem(root);
        root.jjtSetParent(leaf);
        root.isLeafReference = false;
    }
    
    private static String nextToken(StringTokenizer tokenizer) {
    	try {
    		return tokenizer.nextToken();
    	} catch (Exception ex) {
    		// No node is at hand here; an enclosing node's wrap fills in the position.
    		throw new ParseException();
    	}
    }
    /**
     * Thrown for a name ending in a dot, with that token as the error position.
     */
    public static class InvalidEndDotException extends ParseException {
    	InvalidEndDotException(Token t) {
    		super(t);
    	}
    }
}
