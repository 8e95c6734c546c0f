/*
 * Serializable Xid value holding a format id, branch qualifier and global transaction id, compared
 * by content so it can serve as a map key.
 */
package org.redisson.transaction.xa;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

public class RedissonXid implements Xid, Serializable {
 
    private static final long serialVersionUID = 3489213106298319646L;

    private int formatId;
    
    private byte[] branchQualifier;

    private byte[] globalTransactionId;
    
    /**
     * Leaves both arrays null and the format id 0; equals and hashCode still work, since the
     * Arrays helpers accept null.
     */
    public RedissonXid() {
    }
    
    /**
     * The arrays are stored as given, not copied, and the getters return those same arrays, so
     * changing them afterwards changes equality and hash.
     */
    public RedissonXid(int formatId, byte[] branchQualifier, byte[] globalTransactionId) {
        super();
        this.formatId = formatId;
        this.branchQualifier = branchQualifier;
        this.globalTransactionId = globalTransactionId;
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public byte[] getBranchQualifier() {
        return branchQualifier;
    }

    @Override
    public byte[] getGlobalTransactionId() {
        return globalTransactionId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(branchQualifier);
        result = prime * result + formatId;
        result = prime * result + Arrays.hashCode(globalTransactionId);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Any Xid implementation can compare equal to this one when its three values match, so ids
        // built by other classes are matched by content.
        if (!(obj instanceof Xid))
            return false;
        Xid other = (Xid) obj;
        if (!Arrays.equals(branchQualifier, other.getBranchQualifier()))
            return false;
        if (formatId != other.getFormatId())
            return false;
        if (!Arrays.equals(globalTransactionId, other.getGlobalTransactionId()))
            return false;
        return true;
    }

    
}
