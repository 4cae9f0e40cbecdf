/*
 * Reads a whole SoundFont 2 stream into memory, pulls the eight sub-chunks it needs from the pdta
 * and sdta lists, and builds sample headers, 16-bit PCM and a flat list of playable zones for the
 * first preset only. Each zone joins one preset bag's instrument zone with that instrument's
 * global values. pick then chooses a zone by key and velocity, and the Sample found through its
 * sampleIndex locates the zone's frames in pcm.
 */
package com.evvorix.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 最小 SoundFont 2(SF2) 解码/选音。
 *
 * <p>采样数据(smpl)按 16-bit 小端整型读入 {@link #pcm}。
 */
class Sf2Font {

  /** 单个可发声区间：preset 某 bag + instrument 某 bag 的合成结果。 */
  static class Zone {
    int keyLo = 0, keyHi = 127, velLo = 0, velHi = 127;
    int sampleIndex = -1;
    int rootKey;               // 解析时 -1 = 用采样头 origPitch
    int attenuationCb = 0;     // 厘贝(cB)音量衰减
    int sampleModes = 0;       // 采样循环模式
    int tuneCents = 0;         // coarse*100 + fine
  }

  /** shdr 解析结果。PCM 为 16-bit 整型（smpl 子块）。 */
  static class Sample {
    int start, end, loopStart, loopEnd;
    int sampleRate = 44100, origPitch = 60, pitchCorrection = 0;
  }

  Sample[] samples;
  Zone[] zones;
  short[] pcm;

  /**
   * Zero before load has filled zones.
   */
  int zoneCount() { return zones == null ? 0 : zones.length; }

  /** 给定 MIDI 音符 + 力度，返回匹配的 zone，无匹配返回 null。 */
  Zone pick(int key, int velocity) {
    // Key and velocity bounds are inclusive; among several matches the highest velLo wins, and
    // ties keep the earliest zone. Zones without a sample are never returned.
    if (zones == null) return null;
    Zone best = null;
    for (Zone z : zones) {
      if (z.sampleIndex < 0) continue;
      if (key < z.keyLo || key > z.keyHi) continue;
      if (velocity < z.velLo || velocity > z.velHi) continue;
      // 多个匹配时取 velLo 更大的 zone
      if (best == null || z.velLo > best.velLo) best = z;
    }
    return best;
  }

  /**
   * Throws IOException for a non-RIFF input, a missing required chunk or a preset table too short
   * to hold two records.
   */
  static Sf2Font load(InputStream in) throws IOException {
    byte[] buf = readAll(in);
    if (buf.length < 12 || !"RIFF".equals(asc(buf, 0, 4))) {
      throw new IOException("不是 RIFF 文件");
    }
    byte[] kPhdr = null, kPbag = null, kPgen = null, kInst = null,
        kIbag = null, kIgen = null, kShdr = null, kSmpl = null;
    // Top-level chunks start after the 12-byte RIFF header (id, size, form type).
    int p = 12;
    while (p + 8 <= buf.length) {
      String id = asc(buf, p, 4);
      int sz = le32(buf, p + 4);
      int bodyStart = p + 8;
      // A negative or oversized length ends the scan, so chunks found before it are still kept.
      if (sz < 0 || sz > buf.length - bodyStart) break;
      int bodyEnd = bodyStart + sz;
      if ("LIST".equals(id) && sz >= 4) {
        String list = asc(buf, bodyStart, 4);
        // Only these two lists are searched; a chunk id met again later replaces the earlier copy.
        if ("pdta".equals(list) || "sdta".equals(list)) {
          int q = bodyStart + 4;
          while (q + 8 <= bodyEnd) {
            String sid = asc(buf, q, 4);
            int ssz = le32(buf, q + 4);
            int sb = q + 8;
            if (ssz < 0 || ssz > buf.length - sb) break;
            if ("phdr".equals(sid)) kPhdr = slice(buf, sb, ssz);
            else if ("pbag".equals(sid)) kPbag = slice(buf, sb, ssz);
            else if ("pgen".equals(sid)) kPgen = slice(buf, sb, ssz);
            else if ("inst".equals(sid)) kInst = slice(buf, sb, ssz);
            else if ("ibag".equals(sid)) kIbag = slice(buf, sb, ssz);
            else if ("igen".equals(sid)) kIgen = slice(buf, sb, ssz);
            else if ("shdr".equals(sid)) kShdr = slice(buf, sb, ssz);
            else if ("smpl".equals(sid)) kSmpl = slice(buf, sb, ssz);
            // Chunk bodies are padded to an even length, so an odd size skips one extra byte.
            q += 8 + ssz + (ssz & 1);
          }
        }
      }
      p = bodyEnd + (sz & 1);
    }
    if (kPhdr == null || kPbag == null || kPgen == null || kInst == null
        || kIbag == null || kIgen == null || kShdr == null || kSmpl == null) {
      throw new IOException("SF2 缺少必要 chunk");
    }
    // Records are 38 bytes, and the next step reads the bag index of the second record at bytes
    // 62–63.
    if (kPhdr.length < 64) {
      throw new IOException("SF2 phdr 长度不足");
    }

    Sf2Font f = new Sf2Font();

    // shdr: 46 字节/条，末条为 EOS 哨兵
    int shCount = kShdr.length / 46 - 1;
    if (shCount < 0) shCount = 0;
    f.samples = new Sample[shCount];
    for (int i = 0; i < shCount; i++) {
      int o = i * 46;
      Sample s = new Sample();
      s.start = le32(kShdr, o + 20);
      s.end = le32(kShdr, o + 24);
      s.loopStart = le32(kShdr, o + 28);
      s.loopEnd = le32(kShdr, o + 32);
      s.sampleRate = le32(kShdr, o + 36);
      s.origPitch = kShdr[o + 40] & 0xff;
      // The Java byte is signed, so the correction keeps its sign without masking.
      s.pitchCorrection = kShdr[o + 41]; // signed
      if (s.sampleRate <= 0) s.sampleRate = 44100;
      f.samples[i] = s;
    }

    // smpl: 16-bit 小端
    int frames = kSmpl.length / 2;
    f.pcm = new short[frames];
    for (int i = 0; i < frames; i++) {
      // The high byte is left signed, so bytes 0x00, 0xFF give -256.
      f.pcm[i] = (short) ((kSmpl[2 * i] & 0xff) | (kSmpl[2 * i + 1] << 8));
    }

    int pbagCount = kPbag.length / 4;
    int pgenCount = kPgen.length / 4;
    int ibagCount = kIbag.length / 4;
    int igenCount = kIgen.length / 4;

    // preset 0 的 bag 范围
    int p0b = le16(kPhdr, 24);
    int p1b = le16(kPhdr, 62);
    List<Zone> allZones = new ArrayList<>();

    for (int bi = p0b; bi < p1b && bi < pbagCount; bi++) {
      int ga = le16(kPbag, bi * 4);
      // A bag's generators run up to the next bag's start, or to the end of the list for the last
      // bag.
      int gz = (bi + 1 < pbagCount) ? le16(kPbag, (bi + 1) * 4) : pgenCount;
      int instIdx = -1;
      for (int gi = ga; gi < gz && gi < pgenCount; gi++) {
        int oper = le16(kPgen, gi * 4);
        int amt = le16(kPgen, gi * 4 + 2);
        // If several generators set an instrument, the last one wins.
        if (oper == 41) instIdx = amt;
      }
      // The 22-byte inst records bound the index, so a bad reference skips this bag.
      if (instIdx < 0 || instIdx >= kInst.length / 22) continue;

      // A global zone holds for its own instrument only.
      int gAtten = 0, gMode = 0, gCoarse = 0, gFine = 0;
      int ibagStart = le16(kInst, instIdx * 22 + 20);
      int ibagEnd = (instIdx + 1 < kInst.length / 22)
          ? le16(kInst, (instIdx + 1) * 22 + 20) : ibagCount;
      for (int ib = ibagStart; ib < ibagEnd && ib < ibagCount; ib++) {
        int igA = le16(kIbag, ib * 4);
        int igZ = (ib + 1 < ibagCount) ? le16(kIbag, (ib + 1) * 4) : igenCount;
        Zone cur = new Zone();
        cur.keyLo = 0; cur.keyHi = 127; cur.velLo = 0; cur.velHi = 127;
        cur.sampleIndex = -1; cur.rootKey = -1;
        // A zone starts from its instrument's global values, and its own generators replace them.
        cur.attenuationCb = gAtten; cur.sampleModes = gMode;
        int coarse = gCoarse, fine = gFine;
        for (int ig = igA; ig < igZ && ig < igenCount; ig++) {
          int oper = le16(kIgen, ig * 4);
          int amt = le16(kIgen, ig * 4 + 2);
          switch (oper) {
            // A range packs the low bound in the low byte and the high bound in the high byte.
            case 43: cur.keyLo = amt & 0xff; cur.keyHi = (amt >> 8) & 0xff; break;
            case 44: cur.velLo = amt & 0xff; cur.velHi = (amt >> 8) & 0xff; break;
            case 53: cur.sampleIndex = amt; break;
            // Signed, so -1 (0xFFFF) keeps the sample's own pitch.
            case 58: cur.rootKey = (short) amt; break;
            case 48: cur.attenuationCb = amt; break;
            case 54: cur.sampleModes = amt; break;
            // le16 is unsigned, so the short casts restore negative tunings.
            case 51: coarse = (short) amt; break;
            case 52: fine = (short) amt; break;
          }
        }
        // Example: coarse -1 and fine 50 give -50 cents.
        cur.tuneCents = coarse * 100 + fine;
        if (cur.sampleIndex < 0) { // 全局 zone
          gAtten = cur.attenuationCb; gMode = cur.sampleModes; gCoarse = coarse; gFine = fine;
          continue;
        }
        // Zones pointing past the sample table are dropped.
        if (cur.sampleIndex < f.samples.length) {
          if (cur.rootKey < 0) cur.rootKey = f.samples[cur.sampleIndex].origPitch;
          // 去重：同 (keyLo,keyHi,sampleIdx) 取首条
          boolean dup = false;
          for (Zone prev : allZones) {
            if (prev.keyLo == cur.keyLo && prev.keyHi == cur.keyHi
                && prev.sampleIndex == cur.sampleIndex) { dup = true; break; }
          }
          if (!dup) allZones.add(cur);
        }
      }
    }
    f.zones = allZones.toArray(new Zone[0]);
    return f;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] tmp = new byte[65536];
    int n;
    while ((n = in.read(tmp)) > 0) out.write(tmp, 0, n);
    return out.toByteArray();
  }

  private static byte[] slice(byte[] b, int off, int len) {
    byte[] r = new byte[len];
    System.arraycopy(b, off, r, 0, len);
    return r;
  }

  private static String asc(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.US_ASCII);
  }

  private static int le32(byte[] b, int o) {
    return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)
        | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
  }

  /**
   * Unsigned, 0–65535.
   */
  private static int le16(byte[] b, int o) {
    return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
  }
}
