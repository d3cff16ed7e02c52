package com.google.android.exoplayer2.extractor.mp4;

import android.util.Log;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.UUID;

public class KidExtractor {

   public static String TAG = "KidExtractor";

   public KidExtractor() {

   }

   /*
      Extract kid list
        */
   public static String[] extractKidList(byte[] pssh) {
      // Returns null when the box is too short, malformed or of an unsupported version, and also
      // for version 0 boxes, which carry no key IDs.
      ParsableByteArray psshData = new ParsableByteArray(pssh);
      // 32 bytes is the smallest box: size, type, version/flags, 16-byte system UUID and a 4-byte
      // data size.
      if (psshData.limit() < 32) {
         return null;
      }

      // Parse the box size.
      psshData.setPosition(0);
      // The declared box size counts its own 4 bytes, so a 40-byte buffer must declare 40 with 36
      // bytes left after the read.
      if (psshData.readInt() != psshData.bytesLeft() + 4) {
         // The declared box size must match the remaining data.
         return null;
      }
      // Parse the box type.
      if (psshData.readInt() != Atom.TYPE_pssh) {
         return null;
      }
      // Parse and validate the box version.
      int version = Atom.parseFullAtomVersion(psshData.readInt());
      if (version > 1) {
         Log.w(TAG, "Unsupported pssh version: " + version);
         return null;
      }

      // Parse the UUID.
      UUID uuid = new UUID(psshData.readLong(), psshData.readLong());

      String[] kidList = null;

      if (version == 1) {
         // Version 1 boxes carry a list of key IDs.
         int kidCount = psshData.readUnsignedIntToInt();
         kidList = new String[kidCount];
         for (int i = 0; i < kidCount; ++i) {
            // Each key ID is 16 bytes, read as two longs and formatted as a hyphenated UUID
            // string.
            UUID kid = new UUID(psshData.readLong(), psshData.readLong());
            kidList[i] = kid.toString();
         }
      }

      int dataSize = psshData.readUnsignedIntToInt();
      // Any trailing or missing bytes after the data field reject the whole box, even when key IDs
      // were already read.
      if (dataSize != psshData.bytesLeft()) {
         return null;
      }
      byte[] data = new byte[dataSize];
      psshData.readBytes(data, 0, dataSize);
      return kidList;
   }
}
