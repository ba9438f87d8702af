/*
 * Collects query results, either principals or DN strings, in a lazily created list and carries a
 * flag telling whether the search stopped at its size limit. Mutators return this so calls can be
 * chained.
 */
package dk.melnovex.spnego.jndi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A Collection of Principals
 *
 */
public class spnego_PrincipalList  implements Serializable {
	public boolean truncated=false;
	private List entries=null;
	public spnego_PrincipalList(){
		this.truncated=false;
	}
        public List getEntries(){
		// Created on first use, so every accessor sees a non-null list.
		if ( entries == null) { entries=new ArrayList(); } 
                return entries;
        }
	public spnego_PrincipalList markTruncated(){
		this.truncated=true;
		return this;
	}
        /**
         * Stores the given list itself as the backing list.
         */
        public spnego_PrincipalList setEntries(List entries){
                this.entries=entries;
		return this;
        }
        public spnego_PrincipalList add2(Object key){
                getEntries().add(key);
		return this;
        }
        public spnego_PrincipalList addAll2(List l){
                getEntries().addAll(l);
		return this;
        }
	public spnego_PrincipalList merge(spnego_PrincipalList other){
		// Truncation propagates: a merged list counts as truncated if either part was.
		if ( other.truncated ) markTruncated();
		this.getEntries().addAll(other.getEntries());
		return this;
	}
	public String toString(){
		return getEntries().toString();
	}
}
