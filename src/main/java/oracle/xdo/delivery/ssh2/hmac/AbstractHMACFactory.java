package oracle.xdo.delivery.ssh2.hmac;

import oracle.xdo.delivery.ssh2.hmac.jce.JceHMACFactory;

/**
 * Holds only the static lookup; the private constructor blocks instances.
 */
public class AbstractHMACFactory
{
    private AbstractHMACFactory()
    {
    }

    // The factory name is ignored; the JCE factory is always returned.
    public static HMACFactory getSshHMACFactory(String pFactoryName)
    {
        return new JceHMACFactory();
    }
}
