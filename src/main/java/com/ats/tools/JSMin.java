package com.ats.tools;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Minifies JavaScript: copies the input to the output without comments and without the whitespace
 * that is not needed.
 */
public class JSMin
{
	private final Reader in;
	private final Writer out;
	private int theA;
	private int theB;
	private int theLookahead = -1;

	public JSMin(Reader in, Writer out)
	{
		this.in  = in;
		this.out = out;
	}

	/** Reads the whole input and writes its minified form to the output. */
	public void jsmin() throws IOException
	{
		// theA starts as a newline, so the first character is handled as at the start of a line.
		// action(3) only loads theB.
		theA = '\n';
		action(3);

		while (theA != -1)
		{
			switch (theA)
			{
				case ' ':
					if (isAlphanum(theB))
						action(1);
					else
						action(2);
					break;

				case '\n':
					switch (theB)
					{
						case '{':
						case '[':
						case '(':
						case '+':
						case '-':
							action(1);
							break;

						case ' ':
							action(3);
							break;

						default:
							if (isAlphanum(theB))
								action(1);
							else
								action(2);
					}
					break;

				default:
					switch (theB)
					{
						case ' ':
							if (isAlphanum(theA))
							{
								action(1);
								break;
							}
							action(3);
							// "a + +b" keeps one space between the two pluses, so they are not
							// joined into "++".
							if (theA == '+' || theA == '-')
							{
								if (theB == theA)
								{
									out.write(theA);
									out.write(' ');
									action(2);
								}
							}
							break;

						case '\n':
							switch (theA)
							{
								case '}':
								case ']':
								case ')':
								case '+':
								case '-':
								case '"':
								case '\'':
									action(1);
									break;

								default:
									if (isAlphanum(theA))
										action(1);
									else
										action(3);
							}
							break;

						default:
							action(1);
							break;
					}
			}
		}

		out.flush();
	}

	/** Copy, copy-and-fetch, or fetch-only depending on action code. */
	private void action(int d) throws IOException
	{
		// Code 1 writes A, then moves B into A and reads a new B. Code 2 drops A the same way
		// without writing it. Code 3 drops B and reads the next one.
		if (d <= 1)
			out.write(theA);
		if (d <= 2)
		{
			theA = theB;
			// A string is copied unchanged up to its closing quote. A backslash also copies the
			// character after it.
			if (theA == '\'' || theA == '"')
			{
				for (;;)
				{
					out.write(theA);
					theA = get();
					if (theA == theB)
						break;
					if (theA <= '\n')
						throw new IOException("Unterminated string literal.");
					if (theA == '\\')
					{
						out.write(theA);
						theA = get();
					}
				}
			}
		}
		if (d <= 3)
		{
			theB = next();
			// A '/' after one of these characters starts a regular expression literal, not a
			// division, so it is copied unchanged.
			if (theB == '/' && (theA == '(' || theA == ',' || theA == '=' ||
				theA == ':' || theA == '[' || theA == '!' || theA == '&' ||
				theA == '|' || theA == '?' || theA == '{' || theA == '}' ||
				theA == ';' || theA == '\n'))
			{
				out.write(theA);
				out.write(theB);
				for (;;)
				{
					theA = get();
					if (theA == '/')
						break;
					if (theA == '\\')
					{
						out.write(theA);
						theA = get();
					}
					if (theA <= '\n')
						throw new IOException("Unterminated Regular Expression literal.");
					out.write(theA);
				}
				theB = next();
			}
		}
	}

	/** Returns next char, skipping comments; a block comment becomes a space. */
	private int next() throws IOException
	{
		int c = get();
		if (c == '/')
		{
			switch (peek())
			{
				case '/':
					for (;;)
					{
						c = get();
						// A line comment ends at its newline, which is returned, or at -1 at the
						// end of the input.
						if (c <= '\n')
							return c;
					}
				case '*':
					get();
					while (true)
					{
						switch (get())
						{
							case '*':
								if (peek() == '/')
								{
									get();
									return ' ';
								}
								break;
							case -1:
								throw new IOException("Unterminated comment.");
						}
					}
			}
		}
		return c;
	}

	/** Returns the next char without consuming it. */
	private int peek() throws IOException
	{
		// The character is kept in theLookahead, so the next get returns it again.
		theLookahead = get();
		return theLookahead;
	}

	/** Get next char; converts control chars to space, \r to \n, passes \n through. */
	private int get() throws IOException
	{
		int c = theLookahead;
		theLookahead = -1;
		if (c == -1)
			c = in.read();

		if (c < ' ')
		{
			if (c == '\n' || c == -1)
				return c;
			if (c == '\r')
				return '\n';
			return ' ';
		}
		return c;
	}

	/** isAlphanum returns true for [A-Za-z0-9_$\\] and c > 126. */
	private boolean isAlphanum(int c)
	{
		return ((c >= 'a' && c <= 'z') ||
				(c >= '0' && c <= '9') ||
				(c >= 'A' && c <= 'Z') ||
				c == '_' || c == '$' || c == '\\' || c > 126);
	}

}
