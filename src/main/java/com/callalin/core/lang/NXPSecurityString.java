/*
 * Holds text in a private char array that can be wiped in place with clear(), offered as a
 * CharSequence instead of an immutable String. Both public constructors copy their input into a
 * new array. Reads go straight to that array, and equals and hashCode compare its contents.
 */
package com.callalin.core.lang;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.GetChars;

import com.callalin.core.toylog.ToyLog;

import java.util.Arrays;

public class NXPSecurityString implements CharSequence {
	private char[] value;

	private NXPSecurityString() {
	}

	public NXPSecurityString(@NonNull char[] chars) {
		// Copies the input, so later changes to the caller's array don't reach this object.
		value = Arrays.copyOf(chars, chars.length);
	}

	public NXPSecurityString(@NonNull GetChars chars) {
		value = new char[chars.length()];
		chars.getChars(0, chars.length(), value, 0);
	}

	@Override
	public int length() {
		return value.length;
	}

	@Override
	public char charAt(int index) throws IndexOutOfBoundsException {
		if (index >= value.length) {
			throw new IndexOutOfBoundsException("values.length:" + value.length + ", index:" + index);
		}

		return value[index];
	}

	@Override
	public CharSequence subSequence(int start, int end) throws IndexOutOfBoundsException {
		StringBuilder builder = new StringBuilder();
		builder.append(value, start, end - start);

		return builder;
	}

	public void clear() {
		// Overwrites every char with zero but keeps the length, so later reads return NUL chars
		// instead of failing.
		Arrays.fill(value, '\0');
	}

	public char[] getchars() {
		// Returns the backing array itself, so writes through it and clear() affect each other.
		return value;
	}

	@NonNull
	@Override
	public String toString() {
		// Logs an error on every call, because the result is an immutable String that clear()
		// cannot wipe.
		ToyLog.e("NXPSecurityString.toString() method use!!!!!");
		return new String(value);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		final boolean result;
		if (this == obj) {
			result = true;
		} else if (!(obj instanceof NXPSecurityString)) {
			result = false;
		} else {
			NXPSecurityString other = (NXPSecurityString) obj;

			result = Arrays.equals(value, other.value);
		}

		return result;
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : Arrays.hashCode(value);
	}
}
