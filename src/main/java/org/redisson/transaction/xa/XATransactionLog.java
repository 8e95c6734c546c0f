/*
 * Holds the operations and local cache names that prepare stores for one transaction branch and
 * recover reads back, plus a helper that XOR-decodes strings.
 */
package org.redisson.transaction.xa;

import java.util.List;
import java.util.Set;

import org.redisson.transaction.operation.TransactionalOperation;

public class XATransactionLog {

    private List<TransactionalOperation> operations;
    private Set<String> localCaches;
    
    public XATransactionLog() {
    }
    
    public XATransactionLog(List<TransactionalOperation> operations, Set<String> localCaches) {
        super();
        this.operations = operations;
        this.localCaches = localCaches;
    }

    public List<TransactionalOperation> getOperations() {
        return operations;
    }

    public Set<String> getLocalCaches() {
        return localCaches;
    }
    
    // XORs the characters from the last one backwards, alternating between two keys
    public static String xorDecode(Object in) {
        // The argument must be a String; anything else fails with ClassCastException.
        String s = (String) in;
        char[] chars = new char[s.length()];
        
        int next;
        int len = chars.length - 1;
        // Positions are processed from the end. The last character and every second one before it
        // use magic, and the ones between use magic2; a three-character input uses magic at
        // indexes 2 and 0 and magic2 at index 1.
        int magic = 3 << 3;
        int magic2 = 4 << 4 ^ 3;
        
        while (len >= 0) {
            next = len;
            chars[len--] = (char) (s.charAt(next) ^ magic);
            if (len < 0) {
                break;
            }
            next = len;
            len--;
            chars[next] = (char) (s.charAt(next) ^ magic2);
        }
        return new String(chars);
    }

}
