/*
 * Splits a path expression into tokens: each '.', '[' or ']' becomes a one-character token and
 * each run of other characters becomes one token. tokenize resets the shared pos field and calls
 * next repeatedly, and each call advances pos past what it returned.
 */
package com.sun.me.web.path;

import java.util.Vector;

class ResultTokenizer
{
    private final String expression;
    private final int length;
    private int pos;
    
    ResultTokenizer(String expr)
    {
        if (expr == null)
            throw new IllegalArgumentException("path cannot be null");
        
        this.expression = expr;
        this.length = expression.length();
        this.pos = 0;
    }
    
    Vector tokenize()
    {
        Vector tokens = new Vector();
        pos = 0;
        
        // next returns an empty string only once pos reaches the end, so for example "a.b[0]"
        // yields a, ., b, [, 0, ].
        for (String tok = next(); !"".equals(tok); tok = next())
        {
            tokens.addElement(tok);
        }
        
        return tokens;
    }
    
    private String next()
    {
        StringBuffer sbuf = new StringBuffer();
        
        if (pos >= length)
        {
            return sbuf.toString();
        }    
        
        char del = expression.charAt(pos);
        
        if (isDelimiter(del))
        {
            pos++;
            sbuf.append(del);
            return sbuf.toString();
        }
        
        for (int i = pos; i < length; i++)
        {
            char ch = expression.charAt(i);
            if (isDelimiter(ch))
            {
                // pos is left on the delimiter so the following call returns it as its own token.
                pos = i;
                return sbuf.toString();
            }
            sbuf.append(ch);
        }
        
        pos = length;
        return sbuf.toString();
    }
    
    static boolean isDelimiter(char ch) {
        
        switch (ch)
        {
            case '.':
            case '[':
            case ']':
                return true;
            default:
                return false;
        }
    }
}
