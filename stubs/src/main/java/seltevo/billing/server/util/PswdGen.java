/* Stand-in of the billing kernel (not the real kernel): only what the email module calls. */
package seltevo.billing.server.util;

import java.security.SecureRandom;

import ru.seltevo.common.ParameterMap;

public class PswdGen
{
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random password of pswd.gen.length (8) characters taken from pswd.gen.chars (letters and digits).
     */
    public static String generatePassword( ParameterMap settings )
    {
        String chars = settings.get( "pswd.gen.chars", "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789" );
        StringBuilder result = new StringBuilder();
        for( int i = settings.getInt( "pswd.gen.length", 8 ); i > 0; i-- )
            result.append( chars.charAt( random.nextInt( chars.length() ) ) );
        return result.toString();
    }
}
