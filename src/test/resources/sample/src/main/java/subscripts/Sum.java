/*
 * Adds two numeric parameters as doubles and returns the sum as text.
 */
package subscripts;

import com.ats.executor.ActionTestScript;

/**
 * Adds two numbers.
 *
 * @test 1, 2 => 3
 * @test 2.5, "0.5" => 3.0
 * @test one, 1 => !error
 */
public class Sum extends ActionTestScript {

	public void testMain() {
		// Double.parseDouble throws NumberFormatException on text such as "one".
		final double sum = Double.parseDouble(getParameterValue("0", "0")) + Double.parseDouble(getParameterValue("1", "0"));
		// Whole sums lose the fraction, so 1 and 2 give "3", while 1.5 and 1 give "2.5".
		setReturnValues(sum == Math.rint(sum) ? String.valueOf((long) sum) : String.valueOf(sum));
	}
}
