package dk.melnovex.spnego.jaas;

import java.io.Serializable;
import java.security.Principal;

public class SpnegoPrincipal implements Principal, Serializable {

	public final static String copyright="(c) 2004 Example Corp. All Rights Reserved.";
	
    /**
     * name of the principal.
     *
     * @serial
     */
    private String name;
    
    /**
     * Domain of the principal.
     * @serial
     */
    private String domain;
    
    public SpnegoPrincipal(){}

    /**
     * Create a <code>SpnegoPrincipal</code> from a name
     * in the format of user@domain.
     *
     * @param nameanddomain the name and domain for this <code>Principal</code>.
     *
     * @exception NullPointerException if <code>nameanddomain</code>
     *                      is <code>null</code>.
     */
    public SpnegoPrincipal(String nameanddomain) {
    	if (nameanddomain == null) {
            throw new NullPointerException("illegal null input");
        }
        this.name=nameanddomain.substring(0,nameanddomain.indexOf('@'));
        this.domain=nameanddomain.substring(nameanddomain.indexOf('@')+1,nameanddomain.length());
    }
    
    public SpnegoPrincipal(String name, String domain) {
    	if (name == null) {
            throw new NullPointerException("illegal null input");
        }
        
        this.name = name;
        this.domain = domain;
    }
    
    /**
     * Return the name for this <code>SpnegoPrincipal</code>.
     *
     * @return the name for this <code>SpnegoPrincipal</code>, without the domain.
     */
    public String getName() {
        return name;
    }

    
    /**
     * Return the domain for this <code>SpnegoPrincipal</code>.
     *
     * @return the domain for this <code>SpnegoPrincipal</code>.
     */
    public String getDomain() {
         return domain;
    }
    
    /**
     * Return a string representation of this <code>SpnegoPrincipal</code>.
     *
     * @return a string representation of this <code>SpnegoPrincipal</code>.
     */
    public String toString() {
        
        return "Principal:  " + name;
    }

    /**
     * Compares the specified Object with this <code>SpnegoPrincipal</code>
     * for equality.
     *
     * @param o Object to compare with this <code>SpnegoPrincipal</code>.
     *
     * @return true if the specified object is a <code>SpnegoPrincipal</code>
     *		with the same name and domain; false otherwise.
     */
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (this == o)
            return true;

        if (!(o instanceof SpnegoPrincipal))
	    return false;

	SpnegoPrincipal that = (SpnegoPrincipal)o;
	if (!this.getName().equals(that.getName()))
	    return false;
	
	if (!this.getDomain().equals(that.getDomain()))
	    return false;
        
	return true;
    }

    /**
     * Return a hash code for this <code>SpnegoPrincipal</code>.
     *
     * @return a hash code based on the name and domain.
     */
    public int hashCode() {
    	return (name+domain).hashCode();
    }
}
