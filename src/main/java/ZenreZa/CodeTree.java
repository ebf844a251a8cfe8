/*
 * Builds and writes the Huffman codes of a DEFLATE compressor. Callers fill frequencies, or set
 * bitLengths directly, and then call setOutput, which derives lengths when any frequency is
 * nonzero, assigns canonical codes and binds the BitWriter. writeSymbol is usable only after
 * setOutput, since it writes through that writer.
 */
package ZenreZa;

/**
 * A Huffman code of a DEFLATE compressor: code lengths per symbol (0 = unused), made from the
 * counted frequencies with no code longer than maxLength, and written as canonical codes.
 */
class CodeTree {

  byte bitLengths[];
  int frequencies[];
  private int codes[];
  private int maxLength;
  private BitWriter out;


  public CodeTree(int symbols, int maxLength) {

    bitLengths = new byte[symbols];
    frequencies = new int[symbols];
    codes = new int[symbols];
    this.maxLength = maxLength;
  }


  // Makes the lengths from the frequencies when any were counted, else keeps the lengths given,
  // then the canonical codes, bit-reversed since BitWriter writes the lowest bit first.
  public void setOutput(BitWriter out) {

    this.out = out;
    for(int f : frequencies)
      if(f != 0) {
        buildLengths();
        break;
      }
    int count[] = new int[16], next[] = new int[16];
    for(byte len : bitLengths)
      count[len]++;
    // Unused symbols must not shift the codes, so the count for length 0 is cleared before first
    // codes are computed.
    count[0] = 0;
    for(int len = 1, code = 0; len < 16; len++)
      next[len] = code = (code + count[len - 1]) << 1;
    for(int sym = 0; sym < bitLengths.length; sym++) {
      int len = bitLengths[sym];
      if(len != 0)
        codes[sym] = BitReverser.reverse(next[len]++ << (16 - len));
    }
  }


  public void writeSymbol(int sym) {

    out.writeBits(codes[sym], bitLengths[sym]);
  }


  // Merges the two lightest nodes until one is left; while a code is longer than maxLength, the
  // frequencies are halved (a used symbol keeps at least 1) and the tree is made again.
  private void buildLengths() {

    int n = frequencies.length;
    // Works on a copy so halving during retries leaves the caller's counts unchanged.
    int freq[] = frequencies.clone();
    while(true) {
      long weight[] = new long[2 * n];
      int parent[] = new int[2 * n];
      boolean merged[] = new boolean[2 * n];
      int nodes = n, live = 0;
      for(int i = 0; i < n; i++) {
        weight[i] = freq[i];
        // Zero-frequency symbols start as merged, so they never join the tree and get length 0.
        merged[i] = freq[i] == 0;
        if(freq[i] != 0)
          live++;
      }
      // Each pass joins the two lightest unmerged nodes under a new node at index nodes; k used
      // symbols take k - 1 passes.
      for(; live > 1; live--, nodes++) {
        for(int k = 0; k < 2; k++) {
          int min = -1;
          for(int j = 0; j < nodes; j++)
            if(!merged[j] && (min < 0 || weight[j] < weight[min]))
              min = j;
          merged[min] = true;
          parent[min] = nodes;
          weight[nodes] += weight[min];
        }
      }
      int longest = 0;
      for(int i = 0; i < n; i++) {
        int len = 0;
        // Depth is the number of parent links up to the root, whose parent entry is still 0.
        for(int p = i; parent[p] != 0; p = parent[p])
          len++;
        // A lone used symbol has depth 0 but still needs one bit, hence the minimum of 1.
        bitLengths[i] = (byte)(freq[i] == 0 ? 0 : Math.max(len, 1));
        longest = Math.max(longest, len);
      }
      if(longest <= maxLength)
        return;
      for(int i = 0; i < n; i++)
        freq[i] = (freq[i] + 1) / 2;
    }
  }
}
