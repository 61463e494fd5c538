/*
 * Maps a requested table size to a prime-sized or near-prime size for the hash tables in this
 * package. Sizes up to 271 come from a fixed table of primes; larger sizes are computed.
 */
package oracle.xdo.common.xml.table.util;

import java.util.Arrays;

public class PrimeTable
{
  private static int[] sPrime = new int[] { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29,
                           31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
                           73, 79, 83, 89, 97, 101, 103, 107, 109, 113,
                           127, 131, 137, 139, 149, 151, 157, 163,  167, 173,
                           179, 181, 191, 193, 197, 199, 211, 223,  227, 229,
                           233, 239, 241, 251, 257, 263, 269, 271  };
  public PrimeTable()
  {
  }

  /**
   * For n up to 271, the binary search or its insertion point gives the smallest listed prime that
   * is at least n; n of 0 or below gives 2. For larger n the insertion point is past the end, so
   * the result is n plus a small prime, stepped up until it is not divisible by 2, 3, 5 or 7. For
   * example, n=300 gives 300+getPrime(28)=329; 329 is 7*47 and 330 is even, so the result is 331.
   */
  public static int getPrime(int n) {
    int result = -1;
    int idx;

    idx = Arrays.binarySearch(sPrime, n);
    if (idx < 0) {
      idx = -1 - idx;
    }

    if ((idx >= 0) && (idx < sPrime.length)) {
      result = sPrime[idx];
    }

    if (result <= 0) {
      result = n + getPrime(n % 272);
      while ((result % 2 == 0) || (result % 3 == 0) || (result % 5 == 0) || (result % 7 == 0)) {
        result++;
      }
    }

    return result;
  }

  public static void main(String[] argc) {
    System.out.println(getPrime(0));
    System.out.println(getPrime(1));
    System.out.println(getPrime(41));
    System.out.println(getPrime(42));
    System.out.println(getPrime(100));
    System.out.println(getPrime(141));
    System.out.println(getPrime(142));
    System.out.println(getPrime(143));
    System.out.println(getPrime(144));
    System.out.println(getPrime(148));
    System.out.println(getPrime(149));
  }
}
