package com.fenvetor.virginia;

final class Radio132126$17
   implements Runnable
{
   final AudioItem item;
   final  Radio132126 radio;

   Radio132126$17(Radio132126 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio132126.access$5200(this.radio);
      Radio132126.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio132126.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
