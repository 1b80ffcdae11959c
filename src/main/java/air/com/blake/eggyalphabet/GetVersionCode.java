/*
 * Prints the hard-coded version string "1.1.0" to standard output.
 */
package air.com.blake.eggyalphabet;

public class GetVersionCode
{
	public static void main(String[] args)
	{
		String code = "1.1.0";
		System.out.println(code);
	}
}
