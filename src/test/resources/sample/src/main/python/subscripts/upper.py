# Upper-cases a text and gives its length.
# @test abc => ABC, 3
# @test "a b" => A B, 3
# @test => !error
# @test abc => abc, 3
text = ats_parameter(0)
if not text:
    raise ValueError("no text to upper-case")
ats_comment("upper-casing " + text)
ats_return([text.upper(), len(text)])
