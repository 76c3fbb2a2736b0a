/*
 * Folds constant CFML expressions at compile time. parse and parsePrecisionEvaluate run a fresh
 * parser over the expression text, and parseCFMLExpr extracts the expression from the resulting
 * statement. evaluateNode dispatches on node id to helpers that fold subexpressions recursively
 * and combine them with Cast conversions and CfJspPage runtime operators. Variable references
 * throw NonConstantExpressionException, and runtime calls are folded by reflectively invoking
 * static, value-returning methods resolved against CFPage.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.util.RuntimeWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/*
** The EvaluateEngine evaluates constant CFML expressions at compile time.
*/
public final class EvaluateEngine {

	private EvaluateEngine() {
	}

	static ASTcfscriptStatement parse(String expression, NeoTranslationContext tc) {
		cfml40TokenManager tm = new cfml40TokenManager(new StringCharStream(expression), 2);
		cfml40 parser = new cfml40(tm);
		parser.setTranslationContext(tc);
		return parser.startEvaluate();
	}

    static ASTcfscriptStatement parsePrecisionEvaluate(String expression, NeoTranslationContext tc) {
		cfml40TokenManager tm = new cfml40TokenManager(new StringCharStream(expression), 2);
		cfml40 parser = new cfml40(tm);
		parser.setTranslationContext(tc);
		return parser.startPrecisionEvaluate();
	}

	static ExprNode parseCFMLExpr(String expression, NeoTranslationContext tc)
	{
		ASTcfscriptStatement statement = parse(expression, tc);
		// Anything other than a single expression statement is rejected with
		// CompilerInternalException.
		if (statement.getStatementType() == ASTcfscriptStatement.EXPRESSION)
		{
			return statement.getExpression("EXPR");
		}
		else
		{
			throw new CompilerInternalException(statement);
		}
	}

	/**
		_String evaluates an expression node and converts the result to a string.
	*/
    public static String _String(ExprNode node) throws AbstractParseException {
        return Cast._String(evaluateNode(node));
    }

	/**
	 * Evaluates a constant expression node; references to variables and
	 * other non-constant nodes throw NonConstantExpressionException.
	 */
	static final Object evaluateNode(ExprNode n) throws AbstractParseException {
	    // The only checked exception caught here is the reflective IllegalAccessException from
	    // evaluateMethodCall, rethrown wrapped in RuntimeWrapper; parse exceptions pass through.
	    try {

		// The node id selects the evaluator. VARIABLE_REFERENCE is the id ASTsimpleVariableReference
		// is built with, so variable references are reported as non-constant.
		switch (n.id) {
			case cfml40TreeConstants.JJTLITERAL:
			    return evaluatePrimary((ASTliteral)n);

			case 200:
			case 201:
			case 203:
			case 204:
			case 205:
			case 206:
			case 207:
			    // Node ids 200 to 207 share one helper, which picks the operation from the
			    // operator token kind rather than from the node id.
			    return evaluateArithmeticOperator((ASToperator)n);

			case 202:
			    return evaluateConcat(n);

			case 209:
			case 210:
			case 213:
			case 216:
			case 217:

			    return evaluateLogicalOperator(n);

			case 214:
			    // Unary cases fold their single operand; 214 negates it as a boolean and 215
			    // negates it as a double, so an operand worth 3 folds to -3.0.
			    return Cast._Object(!Cast._boolean(evaluateNode(n.subexpr(0))));
			case 215:
			    return Cast._Object(-Cast._double(evaluateNode(n.subexpr(0))));


			case 218:
			case 219:
			case 220:
			case 221:
			case 222:
			case 223:
			case 224:
			case 225:
			case 227:
			case 228:
			case 229:
			case 230:
			case 235:
			case 236:
			    return evaluateCompare((ASToperator)n);

			case 226:
			    // Converts the folded operand to the type recorded on this node.
			    return Cast._cast(evaluateNode(n.subexpr(0)), n.getType());

			case 237:
			    return evaluateHook((ASToperator)n);
			case VariableReference.ARRAY_REFERENCE:
			case VariableReference.VARIABLE_REFERENCE:
			case VariableReference.STRUCT_REFERENCE:
		        throw new NonConstantExpressionException(n);

			case VariableReference.RUNTIME_CALL:
				return evaluateMethodCall((ASTruntimeCall)n);

			default:
				// Unknown node ids fail with UnsupportedOperationException, not
				// NonConstantExpressionException, so a caller catching only the latter sees a
				// failure rather than a non-constant.
				throw new UnsupportedOperationException( "Unable to find an operator implementation for " + n.getClass().getName() );
		}
	    } catch (IllegalAccessException ex) {
		    throw new RuntimeWrapper(ex);
		}
	}

	/**
	 * Reusable handler for arithmetic operators.
	 */
	private static final Object evaluateArithmeticOperator(ASToperator binop)
      throws AbstractParseException {
		// Both operands are folded, left then right, before the operator is checked, so a
		// non-constant operand is reported even under an unknown operator.
		Object result = evaluateNode(binop.subexpr(0));
		Token operator = binop.getOperator();
		Object rhs = evaluateNode(binop.subexpr(1));

	    switch (operator.kind) {
			case 97:
				result = Cast._Object(Cast._double(result) - Cast._double(rhs));
				break;
			case 96:
			    result = Cast._Object(Cast._double(result) + Cast._double(rhs));
				break;
			case 98:
			    // Example: operands 7.0 and 2.0 give Math.pow(7.0, 2.0) = 49.0 for kind 98, 5.0
			    // for kind 97 and 14.0 for kind 101.
			    result = Cast._Object(Math.pow(Cast._double(result), Cast._double(rhs)));
				break;
			case 99:
				// Kinds 99 and 100 hand the runtime helper int operands from Cast._int; all other
				// kinds work on doubles.
				result = Cast._Object(CfJspPage._mod(Cast._int(result), Cast._int(rhs)));
				break;
			case 100:
			    result = Cast._Object(CfJspPage._idiv(Cast._int(result), Cast._int(rhs)));
				break;
			case 102:
			    result = Cast._Object(CfJspPage._div(Cast._double(result), Cast._double(rhs)));
				break;
			case 101:
                result = Cast._Object(Cast._double(result) * Cast._double(rhs));
				break;
			default:
                throw new UnsupportedOperationException("Unable to decode operator " + operator);
	    }
	    return result;
	}
    /**
     * Wrapper for the comparison methods
     */
    private static final Object evaluateCompare(ASToperator comparison) throws AbstractParseException {
	Object vlhs = evaluateNode(comparison.subexpr(0));
	Object vrhs = evaluateNode(comparison.subexpr(1));
	boolean result = false;
	Token operator = comparison.getOperator();
		// Each test is reachable through two token kinds, and every ordering test uses the sign of
		// CfJspPage._compare, so e.g. a negative result makes kinds 75 and 89 true.
		switch (operator.kind) {
			case 79:
			case 87:
				result = CfJspPage._compare(vlhs, vrhs) == 0;
				break;

			case 80:
			case 88:
			    result = CfJspPage._compare(vlhs, vrhs) != 0;
				break;

			case 75:
			case 89:
			    result = CfJspPage._compare(vlhs, vrhs) < 0;
				break;

			case 76:
			case 90:
			    result = CfJspPage._compare(vlhs, vrhs) <= 0;
				break;

			case 77:
			case 91:
				result = CfJspPage._compare(vlhs, vrhs) > 0;
				break;

			case 78:
			case 92:
				result =  CfJspPage._compare(vlhs, vrhs) >= 0;
				break;

			case 93:
				// Kinds 93 and 94 compare as strings through CfJspPage._contains, the second
				// negating its result.
				result =  CfJspPage._contains(Cast._String(vlhs), Cast._String(vrhs));
				break;
			case 94:
				result = !CfJspPage._contains(Cast._String(vlhs), Cast._String(vrhs));
				break;
			default:
				throw new IllegalArgumentException("Cannot use comparison operator " + operator);
		}
	    return Cast._Object(result);
    }

    private static final Object evaluateHook(ASToperator hook) throws AbstractParseException {
		boolean compExpr = Cast._boolean(evaluateNode(hook.subexpr(0)));
		if (compExpr) {
			// The second child holds both branches, true at index 0 and false at index 1; only the
			// chosen branch is folded, so a non-constant in the other one does not stop
			// evaluation.
			return evaluateNode(hook.subexpr(1).subexpr(0));
		} else {
			return evaluateNode(hook.subexpr(1).subexpr(1));
		}
	}

    /**
     * Handler for logical operators.
     */
    private static final Object evaluateLogicalOperator(ExprNode n) throws AbstractParseException {
		Object result = evaluateNode(n.subexpr(0));
		ExprNode right = n.subexpr(1);
		switch (n.id) {
			case 209:
			    // The left side is folded first. 209 is true when both booleans are equal, 210 is
			    // (!left) | right, e.g. false and false give true, and 213 is exclusive or; these
			    // three always fold the right side.
			    result = Cast._Object(!(Cast._boolean(result) ^ Cast._boolean(evaluateNode(right))));
				break;
			case 210:
			    result = Cast._Object((!Cast._boolean(result)) | Cast._boolean(evaluateNode(right)));
				break;
			case 213:
			    result = Cast._Object(Cast._boolean(result) ^ Cast._boolean(evaluateNode(right)));
				break;
			case 216:
			    // 216 and 217 short-circuit: the right side is folded only when needed, and the
			    // value returned is the left or right operand itself, not converted to a boolean.
			    result = Cast._boolean(result) ? evaluateNode(right) : result;
				break;
			case 217:
			    result = Cast._boolean(result) ? result : evaluateNode(right);
				break;

			default:
				throw new UnsupportedOperationException("Unable to determine boolean value of logical operator " + n.getClass().getName());
		}
		return (result);
    }

    /**
     * Constant evaluator  for literal tokens
     */
    private static final Object evaluatePrimary(ASTliteral p) throws AbstractParseException {
		// A single-token literal is returned with its own type, or folded if it is a node; several
		// tokens are joined as a string, where each non-node token must already be a String.
		if (p.tokens.size() == 1) {
			Object token = p.tokens.elementAt(0);
			if ((token instanceof ExprNode)) {
				return evaluateNode((ExprNode)token);
			} else {
				return token;
			}
		} else {
			StringBuffer tempstr = new StringBuffer();
			int count = p.tokens.size();
			for (int i=0;i<count;i++) {
				Object token = p.tokens.elementAt(i);
				if ((token instanceof ExprNode)) {
					tempstr.append(Cast._String(evaluateNode((ExprNode)token)));
				} else {
					tempstr.append((String)(token));
				}
			}
			return tempstr.toString();
		}
	}

    private static final Object evaluateMethodCall(ASTruntimeCall cRef) throws IllegalAccessException, AbstractParseException {
		try {

			Method method = cRef.getMethod(CFPage.class);
			// Only static methods with a return value are run; isAssignableFrom(Void.TYPE) is true
			// just for a void return, and both an instance method and a void one count as
			// non-constant.
			if ((!Modifier.isStatic(method.getModifiers())) || (method.getReturnType().isAssignableFrom(Void.TYPE))) {
				throw new NonConstantExpressionException(cRef);
	    	}
			ASTfuncparams parameters = cRef.getParameters();
			Object[] parray = new Object[parameters.getParamCount()];
			Class[] parmTypes = method.getParameterTypes();
			for (int i=0;i<parray.length;i++) {
				// Each argument is folded and cast to the declared parameter type at the same
				// position before the static call on a null receiver.
				parray[i] = Cast._cast(evaluateNode(parameters.subexpr(i)), parmTypes[i]);
			}
			return method.invoke(null, parray);
		}
		catch (InvocationTargetException ex) {
            try
            {
                // Rethrowing the cause lets runtime exceptions and errors from the invoked method
                // surface unchanged, while checked throwables are wrapped in RuntimeWrapper.
                throw ex.getTargetException();
            }
			catch (RuntimeException ex2)    { throw ex2; }
			catch (Error ex2)               { throw ex2; }
			catch (Throwable ex2)           { throw new RuntimeWrapper(ex2); }
		}
		catch (MethodNotFoundException ex) {
			throw ex;
		} catch (IllegalAccessException ex) {
			throw ex;
		}

	}

    /**
     * Simple string concatenation evaluator
     */
    private static final Object evaluateConcat(ExprNode n) throws AbstractParseException {
		// Starts from the first child and appends every further one as a string, so a chain of any
		// number of operands folds in one pass.
		StringBuffer result = new StringBuffer(Cast._String(evaluateNode(n.subexpr(0))));
	    int count = n.jjtGetNumChildren();
	    for (int i=1;i<count;i++) {
			result.append(Cast._String(evaluateNode(n.subexpr(i))));
	    }
		return result.toString();
	}

}
