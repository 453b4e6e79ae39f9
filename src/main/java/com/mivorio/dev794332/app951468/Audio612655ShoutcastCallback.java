/*
 * Receives the HtmlFetchTask result for an item's Shoutcast info. A result goes to
 * Audio612655.updateTrackInfoFromShoutcastInfo together with the item, and certain errors record
 * the failing URL in lastBadHtml.
 */
package com.mivorio.dev794332.app951468;

		final class Audio612655ShoutcastCallback
	implements HtmlFetchTask.MediaCallback {
		final Audio612655 audio;
		final AudioItem item;

		Audio612655ShoutcastCallback(Audio612655 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final
		void onResult(
			ShoutcastInfo si) {
			audio.updateTrackInfoFromShoutcastInfo(this.item, si);
		}

		@Override
		public final
		void onError(
			String url,
			int errorCode) {

			// Only error codes -3 and -1 store the URL; any other code leaves lastBadHtml
			// as it was.
			if ((-3 == errorCode) || (-1 == errorCode)) {
				audio.lastBadHtml = url;
			}
		}

	}
