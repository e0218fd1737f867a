/*
 * An unchecked exception that adds nothing to RuntimeException.
 */
package lansaren.util.license;

@SuppressWarnings("serial")
public class UnlicensedServerException extends RuntimeException {
    
}
