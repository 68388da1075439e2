/**
 * Joins two texts with a dash.
 * @test a, b => a-b
 * @test "x y", z => x y-z
 * @test stop, b => !error
 */
if (ats_parameter(0) === 'stop') {
	throw new Error('stop is refused');
}
ats_comment('joining ' + ats_parameter(0));
ats_return(ats_parameter(0) + '-' + ats_parameter(1));
