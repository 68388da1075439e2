/**
 * The title of the page, read in the browser.
 * @test => Sample form
 * @test Sample form
 */
ats_return(document.title);
