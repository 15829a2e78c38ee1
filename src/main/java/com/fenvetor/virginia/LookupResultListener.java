package com.fenvetor.virginia;

final class LookupResultListener implements TrackLookup.ResultListener
{
	LookupResultListener(
			final Radio132101 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLookupResult(final LookupResult r) {
		outer.onLookupResult(item, r);
	}

	@Override
	public final void onLookupError(
			final String html, final int error) {
		// Only codes -3 and -1 keep the HTML on outer. Other codes are ignored.
		switch (error) {
			case -3 :
			case -1 :
				outer.lastBad7Html = html;
		}
	}

	final Radio132101 outer;
	final AudioItem item;
}
