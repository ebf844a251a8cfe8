/*
 * Holds DSA key components as BigIntegers and turns them into JCA key objects. A subclass fills
 * the fields, then loadKey checks them and builds publicKey and privateKey through AbstractKey's
 * KeyFactory lookup.
 */
package ZenreZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKey extends AbstractKey
{
    protected BigInteger privateValue;
    protected BigInteger prime;
    protected BigInteger subprime;
    protected BigInteger generator;
    protected BigInteger publicValue;

    protected DsaKey()
    {
        this.privateValue = null;
        this.prime = null;
        this.subprime = null;
        this.generator = null;
        this.publicValue = null;
        super.keyType = 2;
    }

    /**
     * Requires prime, subprime and generator, plus at least one of publicValue or privateValue,
     * and throws 280 otherwise. A missing publicValue is derived from privateValue, so publicKey
     * is always built and privateKey only when privateValue exists. Any factory failure also
     * becomes 280.
     */
    protected void loadKey(String provider)
    {
        if (this.prime == null || this.subprime == null || this.generator == null)
        {
            throw new ProtocolException(280, "DSA key data is missing one or more parameters.");
        }
        if (this.publicValue == null && this.privateValue == null)
        {
            throw new ProtocolException(280, "DSA key data contained no public or private values.");
        }

        // y = g^x mod p
        if(this.publicValue == null)
        {
            this.publicValue = this.generator.modPow(this.privateValue, this.prime);
        }

        //now create the JCA key
        try
        {
            KeyFactory factory = this.getKeyFactory("DSA", provider);
            if (this.publicValue != null)
            {
                super.publicKey = factory.generatePublic(new DSAPublicKeySpec(this.publicValue, this.prime, this.subprime, this.generator));
            }
            if (this.privateValue != null)
            {
                super.privateKey = factory.generatePrivate(new DSAPrivateKeySpec(this.privateValue, this.prime, this.subprime, this.generator));
            }

        } catch (Exception ex)
        {
            throw new ProtocolException(280, "Could not validate DSA key data.");
        }
    }
}
