/*
 * Keeps a running count, sum, sum of squares, minimum and maximum of the added values. From these
 * it derives the mean, the population standard deviation and a band of mean plus or minus two
 * deviations, without storing the values.
 */
package oracle.xdo.common.lang;

import java.text.DecimalFormat;

public class  Stdev {

    private double mMin;      
    private double mMax;      
    private double mSum;
    private double mSum2;
    private long  mCount;

    /**
     * Min and max are left as they are; the next add sees a zero count and overwrites them.
     */
    public void reset() {
        mSum2 = 0;
        mSum = 0;
        mCount = 0;
    }

    public synchronized void add(double v) {
        if( mCount == 0 ) {
            mMax  = v;
            mMin  = v;
        } else {
            if( mMin > v ) mMin = v;
            if( mMax < v ) mMax = v;
        }
        mSum += v;
        mSum2 += (v*v);
        mCount++;
    }

    public double  calcStdev() {
        double dr = 0;
        if( mCount > 0 ) {
            // Uses the population formula sqrt((sum of squares - sum*sum/n) / n). For main's ten
            // values the sum is 25 and the sum of squares 85, giving sqrt((85 - 62.5) / 10) = 1.5.
            dr = Math.sqrt( (mSum2-(mSum*mSum)/mCount) / mCount );
        }
        return dr;
    }

    public double  calcMean() {
        double dr = 0;
        if( mCount > 0 ) dr = mSum / mCount;
        return dr;
    }

    /**
     * With mean 2.5 and deviation 1.5 this gives 5.5, and calcMin2 gives -0.5.
     */
    public double  calcMax2() {
        return calcMean() + 2* calcStdev();
    }

    public double  calcMin2() {
        return calcMean() - 2* calcStdev();
    }

    @SuppressWarnings("nls")
    public String toString() {
        DecimalFormat df = new DecimalFormat("#,##0.00");
        StringBuilder sb = new StringBuilder();
        sb.append("Mean=").append(df.format(calcMean()));
        sb.append(", Stdev=").append(df.format(calcStdev()));
        sb.append(", Min2=").append(df.format(calcMin2()));
        sb.append(", Max2=").append(df.format(calcMax2()));
        sb.append(", cnt=").append(mCount);
        sb.append(", Min=").append(df.format(mMin));
        sb.append(", Max=").append(df.format(mMax));
        return sb.toString();

    }

    public static void main(String[] args) {
        double[] values = {4,1,0,2,1,5,2,3,4,3};
        Stdev stdev = new Stdev();

        for(int i = 0; i < values.length; i++) {
            stdev.add(values[i]);
        }

        System.out.println("Stdev: "+stdev.toString());
    }
}
