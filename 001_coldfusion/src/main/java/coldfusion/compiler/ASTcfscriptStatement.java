/*
 * Parse-tree node for one cfscript statement, whose kind is the int in stmtType and whose parts
 * are named attributes such as "LVAL", "RVAL" and "EXPR". Visitors reach it through accept, which
 * records the assigned name of an assignment, visits the node, then walks named attributes and
 * children. Compound assignments take two steps: setStmtSubType records the operator token and its
 * sub-type, and preTransformAssignment later replaces RVAL with an operator node over LVAL and
 * RVAL, at most once per node.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;

import java.util.Enumeration;

/*
 * Class ASTcfscriptStatement
 * This class represents a cfscript statement. The actual statement
 * type is held in the stmtType field, which can be one of the final fields
 * in this class.
 */
public final class ASTcfscriptStatement extends StatementNode
    implements NamedAttributeNode
{

    /**
     * Statement kinds stored in stmtType; accept treats only ASSIGNMENT specially, and the rest go
     * straight to the attribute and child walk.
     */
    static final int STATEMENT_LIST                 = 1;
	static final int IF                             = 2;
	static final int ASSIGNMENT                     = 3;
	static final int EXPRESSION                     = 4;
	static final int FOR                            = 5;
	static final int WHILE                          = 6;
	static final int DO                             = 7;
	static final int CONTINUE                       = 9;
	static final int STRUCT_LOOP                    = 10;
	static final int ARRAY_STRUCT_IMPLICIT_INITIALIZER = 11;

	int stmtType;

	void setStatementType(int stmtType) { this.stmtType = stmtType; }
	int  getStatementType() { return stmtType; }

	ASTcfscriptStatement(int id) {
        super(id);
    }

    ASTcfscriptStatement(int id, int stmtType) {
        this(id);
		this.setStatementType(stmtType);
    }

    ExprNode getExpression(String attrName) {
        return (ExprNode)getNamedAttribute(attrName);
    }

    Node getNode(String attrName) {
        return getNamedAttribute(attrName);
    }

    StatementNode getStatement(String attrName) {
        return (StatementNode)getNamedAttribute(attrName);
    }

	private String validationLval;
	public String getValidatableName() { return validationLval; }

    /**
     * Only assignments whose left side is a structure or simple variable reference are passed to
     * cfml.visit(this), after validationLval is set so the visitor can read it through
     * getValidatableName; any other statement, or an assignment to another kind of target, is only
     * walked.
     */
    public void accept(JJTreeVisitor cfml) throws ParseException {
		// For assignments to a structure or simple variable, record the assigned
		// name and let the visitor see this statement.
		if (stmtType == ASSIGNMENT) {
			Node lval = getExpression("LVAL");
			if (lval instanceof ASTstructureReference) {
				validationLval =
					((ASTstructureReference)lval).validatableName();
				cfml.visit(this);
			} else if (lval instanceof ASTsimpleVariableReference) {
				validationLval =
					((ASTsimpleVariableReference)lval).getVariableName();
				cfml.visit(this);
			}
		}
		// now, recursively, visit any child statements or expressions
        Enumeration keys = getAttrNames();
        while (keys.hasMoreElements()) {
            String name = keys.nextElement().toString();
            Node value = getNamedAttribute(name);
			value.accept(cfml);
        }
		walkChildren(cfml);
    }

	public String toString()
	{
        return super.toString() + " type " + stmtType;
	}

    int getStmtSubType()
    {
        return stmtSubType;
    }

    void setStmtSubType(Token t) {

        // The token is kept even when its kind matches no case, and in that case stmtSubType keeps
        // its earlier value.
        assignmentOpToken = t;  // now can be used to make correct-context runtime exception

        // token kinds of the compound assignment operators
        switch( t.kind )
        {
            // Example: a token of kind 113 sets MULT_ASSIGNMENT (17), which getAssignOp later
            // turns into operator node id 204.
            case 113:
                stmtSubType = MULT_ASSIGNMENT;
                break;

            case 114:
                stmtSubType = DIV_ASSIGNMENT;
                break;

            case 117:
                stmtSubType = CONCAT_ASSIGNMENT;
                break;

            case 116:
                stmtSubType = MINUS_ASSIGNMENT;
                break;

            case 118:
                stmtSubType = MOD_ASSIGNMENT;
                break;

            case 115:
                stmtSubType = PLUS_ASSIGNMENT;
                break;

			default: break;
        }

     }


    // maps the assignment sub type to the node id of the matching operator
    private int getAssignOp() {
        // Only the six compound sub-types have a node id; CONCAT_ASSIGNMENT maps to 202, the id
        // EvaluateEngine folds by string concatenation, and any other value, including the unset
        // 0, throws.
        switch(stmtSubType) {
            case DIV_ASSIGNMENT : return 205;
            case PLUS_ASSIGNMENT : return 200;
            case MINUS_ASSIGNMENT : return 201;
            case MOD_ASSIGNMENT : return 203;
            case MULT_ASSIGNMENT : return 204;
            case CONCAT_ASSIGNMENT : return 202;
            default : throw new RuntimeException();
        }
    }

	private boolean assignTransformed = false;

    void preTransformAssignment(Class operandClass) {

        // Makes repeat calls no-ops; without it a second call would wrap the already combined
        // right side again, nesting the operator inside itself.
        if (assignTransformed) return;

        if (stmtSubType !=     0) {

            int opType = getAssignOp();
            ASToperator op = new ASToperator(opType);

            // LVAL becomes the left operand and the original RVAL the right one, so the statement
            // goes on assigning to LVAL the result of combining its old value with RVAL.
            op.jjtAddChild(getExpression("LVAL"),0);   // Left
            op.jjtAddChild(getExpression("RVAL"),1);   // Right

            // Node 203 (MOD_ASSIGNMENT) always works on int and node 202 (CONCAT_ASSIGNMENT) on
            // String; every other compound operator uses the operandClass the caller supplies.
            if(opType == 203) {
            	op.setOperator(assignmentOpToken, opType,  JavaAssembler.intClass) ;
            } else if(opType == 202) {
            	op.setOperator(assignmentOpToken, opType,  JavaAssembler.StringClass) ;
            } else {
            op.setOperator(assignmentOpToken, opType,  operandClass) ;
            }

            // replace the right-hand side with the combined operation
            setNamedAttribute("RVAL",op);
            // The new node starts at the assignment operator token, so the combined operation is
            // positioned at that operator.
            op.setStartToken(assignmentOpToken);

            assignTransformed = true;
        }
    }

	/**
	 * Zero, the int default, means no compound operator was seen; every sub-type constant below is
	 * non-zero, which is what preTransformAssignment tests.
	 */
	int stmtSubType;
	static final int DIV_ASSIGNMENT         = 12;
	static final int PLUS_ASSIGNMENT        = 13;
	static final int MINUS_ASSIGNMENT       = 15;
	static final int MOD_ASSIGNMENT         = 16;
	static final int MULT_ASSIGNMENT        = 17;
	static final int CONCAT_ASSIGNMENT      = 18;

    Token assignmentOpToken;


 }
