/*
 * Walks a fixed string array once and acts as its own iterator. iterator() hands back this same
 * object, so after one full pass any further loop finds nothing left.
 */
package org.knime.neuro.movie.vwsreader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an array of strings.
 */

class NamesIterable implements Iterable<String>, Iterator<String> {
	
	private String[] strings;
	private int count = 0;
	
	public NamesIterable(String[] values) {
		this.strings = values;
	}
	
	

	@Override
	public boolean hasNext() {
		if (count < strings.length) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public String next() {
		if (count == strings.length) {
			throw new NoSuchElementException();
		}
		else {
			count++;
			return strings[count-1];
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> iterator() {
		return(this);
	}

}
