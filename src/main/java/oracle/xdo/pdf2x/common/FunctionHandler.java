/*
 * Evaluates PDF function objects for given input values, supporting sampled (type 0), exponential
 * (type 2), stitching (type 3) and PostScript calculator (type 4) functions. The public getValue
 * looks the function object up in a static table keyed by object number and, when no matching
 * entry exists, builds one through getFunction, which dispatches on /FunctionType. Each Function
 * subclass parses its dictionary or stream entries once in its constructor and then maps an input
 * array to an output array in getValue. Stitching functions build their children through the same
 * getFunction, and all subclasses share the static interpolate and clip helpers for linear mapping
 * and clamping.
 */
package oracle.xdo.pdf2x.common;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Instances hold no state of their own: every parsed function lives in the static mFunctions
 * table, so all FunctionHandler objects share one cache of evaluators.
 */
public class FunctionHandler
{
    /**
     * Common base for the four function kinds. Domain and range are kept as flat pair arrays
     * [min0, max0, min1, max1, ...], so the number of inputs is mDomain.length / 2 and the number
     * of outputs is mRange.length / 2. The constructor parses only these shared entries; each
     * subclass parses its own entries afterwards and implements getValue.
     */
    private abstract class Function
    {
        public abstract double[] getValue(double inValues[]);

        protected int mFuncType;
        protected double mDomain[];
        /**
         * Stays null when the object has no /Range entry. Type0Function and Type4Function size
         * their output arrays from mRange.length / 2, and Type0Function also copies it as its
         * default decode array, so those two kinds depend on /Range being present.
         */
        protected double mRange[];
        /**
         * The exact object this function was parsed from. FunctionHandler.getValue compares it by
         * reference against the object it is given, to decide whether a cached entry still belongs
         * to that object.
         */
        protected PDFObject mSource;

        /**
         * Subclass constructors call this first, so mDomain and mRange are filled in before they
         * parse their own entries; Type0Function relies on that order when it falls back to mRange
         * for its decode array.
         */
        public Function(PDFObject funcobj)
            throws IOException
        {
            mSource = funcobj;
            // /Domain is read unconditionally and each element is cast to PDFNumber, so the domain
            // has to be an array of numbers.
            PDFArray domainObj = (PDFArray)funcobj.get("/Domain", true);
            mDomain = new double[domainObj.size()];
            for(int i = 0; i < domainObj.size(); i++)
                mDomain[i] = ((PDFNumber)domainObj.elemetAt(i, true)).getValue();

            // /Range is optional here; when absent, mRange is left null and only subclasses that
            // read it are affected.
            PDFArray rangeObj = (PDFArray)funcobj.get("/Range", true);
            if(rangeObj != null)
            {
                mRange = new double[rangeObj.size()];
                for(int i = 0; i < rangeObj.size(); i++)
                    mRange[i] = ((PDFNumber)rangeObj.elemetAt(i, true)).getValue();

            }
        }
    }

    /**
     * Sampled function: each input is clipped to its domain, mapped onto the sample grid through
     * the encode pairs and rounded to the nearest grid point. The sample at that point is mapped
     * from the integer sample range into the decode pair and clipped to the output range. There is
     * no blending between neighbouring samples; the nearest one is used as is.
     */
    private class Type0Function extends Function
    {


        public Type0Function(PDFObject funcobj)
            throws IOException
        {
            super(funcobj);
            mFuncType = 0;
            // /Size gives the number of samples along each input dimension. The values are read as
            // doubles and truncated to int, so a size of 4.9 becomes 4.
            PDFArray sizeObj = (PDFArray)funcobj.get("/Size", true);
            mSize = new int[sizeObj.size()];
            for(int i = 0; i < sizeObj.size(); i++)
                mSize[i] = (new Double(((PDFNumber)sizeObj.elemetAt(i, true)).getValue())).intValue();

            // Bits per sample decides how many stream bytes make up one sample in the unpacking
            // loop below and the top of the integer range used when decoding, 2^bits - 1.
            mBitsPerSample = (new Double(((PDFNumber)funcobj.get("/BitsPerSample", true)).getValue())).intValue();
            PDFNumber orderObj = (PDFNumber)funcobj.get("Order", true);
            int order = 1;
            if(orderObj != null)
                order = (new Double(orderObj.getValue())).intValue();
            PDFArray encodeObj = (PDFArray)funcobj.get("/Encode", true);
            // Two encode slots per input dimension. Explicit /Encode values are truncated to int
            // and copied from index 0 onward, in the same pair layout as the domain.
            mEncode = new int[mSize.length * 2];
            if(encodeObj != null)
                for(int i = 0; i < encodeObj.size(); i++)
                    mEncode[i] = (new Double(((PDFNumber)encodeObj.elemetAt(i, true)).getValue())).intValue();

            else
                for(int i = 0; i < mSize.length; i++)
                {
                    // The default encode pair for dimension i is [0, Size[i] - 1]. For example,
                    // with Size 5 the domain minimum maps to sample 0 and the domain maximum to
                    // sample 4, so the whole domain spans the grid.
                    mEncode[2 * i] = 0;
                    mEncode[2 * i + 1] = mSize[i] - 1;
                }

            // /Decode maps raw integer samples to output values, one pair per output. It is
            // optional, and the default is chosen below.
            PDFArray decodeObj = (PDFArray)funcobj.get("/Decode", true);
            mDecode = null;
            if(decodeObj != null)
            {
                mDecode = new double[decodeObj.size()];
                for(int i = 0; i < decodeObj.size(); i++)
                    mDecode[i] = ((PDFNumber)decodeObj.elemetAt(i, true)).getValue();

            } else
            {
                // Without /Decode the range pairs are copied, so a raw sample of 0 maps to the
                // range minimum and the largest raw sample maps to the range maximum.
                mDecode = new double[mRange.length];
                for(int i = 0; i < mRange.length; i++)
                    mDecode[i] = mRange[i];

            }
            // The object must be a stream, because its decoded bytes hold the sample table. The
            // cast fails for a plain dictionary.
            byte sampledata[] = ((PDFStream)funcobj).getDecodedData();
            // Number of samples to keep. It starts at 1 and is multiplied by each dimension's
            // size, which counts grid points.
            long arraysize = 1;
            for(int i = 0; i < mSize.length; i++)
            {
                // A negative size would make the product negative and the allocation below
                // invalid, so it is rejected with an IOException. getValue catches and logs that
                // exception.
                if(mSize[i] < 0)
                    throw new IOException("Invalid /Size entry in sampled function: " + mSize[i]);
                // The product is capped at the byte count at every step, which keeps it small and
                // stops a large /Size from overflowing or from allocating more slots than the data
                // can fill. For example, Size [256, 256] with 1000 bytes gives min(256, 1000) =
                // 256 and then min(65536, 1000) = 1000.
                arraysize = Math.min(arraysize * mSize[i], (long)sampledata.length);
            }

            // Each grid point has one sample per output, and the outputs are interleaved, so the
            // count is multiplied by the number of outputs and capped again. As a result mSamples
            // never has more slots than sampledata has bytes. A zero in /Size makes the array
            // empty.
            arraysize = Math.min(arraysize * (mRange.length / 2), (long)sampledata.length);
            mSamples = new int[(int)arraysize];
            int count = 0;
            // Each pass reads one sample. The 16- and 32-bit cases advance i themselves for every
            // byte after the first, and the loop increment then moves past the last byte used.
            // Reading stops when either the bytes or the sample slots run out.
            for(int i = 0; i < sampledata.length && count < arraysize; i++)
            {
                int s = 0;
                switch(mBitsPerSample)
                {
                // Eight-bit samples take one byte, masked with 255 so that bytes above 127 stay
                // positive, for example (byte)0xF0 becomes 240.
                case 8:
                    s = sampledata[i] & 255;
                    break;

                // Sixteen-bit samples are two bytes, high byte first: bytes 0x01 and 0x02 give
                // 0x0102 = 258.
                case 16:
                    s = sampledata[i++] & 255;
                    s = (s << 8) + (sampledata[i] & 255);
                    break;

                // Thirty-two-bit samples are four bytes, high byte first, collected into an int by
                // shifting eight bits before each following byte.
                case 32:
                    s = sampledata[i++] & 255;
                    s = (s << 8) + (sampledata[i++] & 255);
                    s = (s << 8) + (sampledata[i++] & 255);
                    s = (s << 8) + (sampledata[i] & 255);
                    break;
                }
                // For any other bit count no case matches, so every byte produces a sample of 0.
                mSamples[count++] = s;
            }

        }

        /**
         * Works in three steps: it turns each input into a grid coordinate, combines the
         * coordinates into a flat offset into mSamples, and decodes the outputs stored at that
         * offset. The number of inputs read is taken from the domain, so inVal must have at least
         * mDomain.length / 2 entries.
         */
        public double[] getValue(double inVal[])
        {
            int idx[] = new int[mDomain.length / 2];
            for(int i = 0; i < mDomain.length / 2; i++)
            {
                // The input is clamped to its domain pair first, so the encoded coordinate below
                // stays within the encode pair.
                double x = FunctionHandler.clip(inVal[i], mDomain[2 * i], mDomain[2 * i + 1]);
                // Maps the clamped input linearly from the domain pair to the encode pair. For
                // example, with domain [0, 1] and encode [0, 10], an input of 0.42 becomes 4.2.
                double e = FunctionHandler.interpolate(x, mDomain[2 * i], mDomain[2 * i + 1], mEncode[2 * i], mEncode[2 * i + 1]);
                // Rounds to the nearest grid point: 4.2 becomes sample 4 and 4.5 becomes 5.
                idx[i] = (int)Math.round(e);
            }

            // Flattens the grid coordinates with the first dimension varying fastest; mul holds
            // the product of the sizes of the earlier dimensions.
            int index = 0;
            int mul = 1;
            for(int i = 0; i < idx.length; i++)
            {
                index += idx[i] * mul;
                // For example, with Size [4, 3] and coordinates [2, 1], index = 2 + 1 * 4 = 6.
                mul *= mSize[i];
            }

            // Samples for the outputs sit next to each other in mSamples, so the grid offset is
            // scaled by the number of outputs. With three outputs, grid point 6 starts at slot 18.
            index *= mRange.length / 2;
            double value[] = new double[mRange.length / 2];
            for(int i = 0; i < mRange.length / 2; i++)
            {
                int pos = i + index;
                // A position beyond the samples actually read, for example because the stream was
                // shorter than /Size implies, gives a raw value of 0 instead of an exception.
                double val = pos >= 0 && pos < mSamples.length ? mSamples[pos] : 0.0D;
                // Maps the raw integer from [0, 2^bits - 1] into this output's decode pair. For
                // example, with 8 bits and decode [0, 1], a sample of 51 gives 51 / 255 = 0.2.
                val = FunctionHandler.interpolate(val, 0.0D, Math.pow(2D, mBitsPerSample) - 1.0D, mDecode[2 * i], mDecode[2 * i + 1]);
                // The decoded value is clamped into this output's range pair, so a decode array
                // wider than the range cannot push results outside it.
                value[i] = FunctionHandler.clip(val, mRange[2 * i], mRange[2 * i + 1]);
            }

            return value;
        }

        private int mBitsPerSample;
        /**
         * Samples per input dimension, truncated from /Size.
         */
        private int mSize[];
        /**
         * Encode pairs per input dimension, stored as integers.
         */
        private int mEncode[];
        private double mDecode[];
        /**
         * Unpacked samples in flattened order: slot = (grid offset * outputs) + output number.
         */
        private int mSamples[];
    }

    /**
     * Linear map of x from [xmin, xmax] onto [ymin, ymax]. For example, x = 0.5 with [0, 1] and
     * [0, 255] gives 127.5. Values outside the source interval extrapolate instead of clamping.
     * When xmax equals xmin, double arithmetic gives an infinite or NaN slope instead of an
     * exception.
     */
    private static double interpolate(double x, double xmin, double xmax, double ymin, double ymax)
    {
        return ymin + (x - xmin) * ((ymax - ymin) / (xmax - xmin));
    }

    /**
     * Clamps val into [min, max]; 1.3 with [0, 1] gives 1.0. Because the max is applied last, min
     * > max always returns max.
     */
    private static double clip(double val, double min, double max)
    {
        return Math.min(Math.max(val, min), max);
    }

    /**
     * Exponential function: each output i is C0[i] + x^N * (C1[i] - C0[i]). This interpolates from
     * C0 at x = 0 to C1 at x = 1, with N shaping the curve. The number of outputs is the length of
     * C0.
     */
    private class Type2Function extends Function
    {

        public Type2Function(PDFObject funcobj)
            throws IOException
        {
            super(funcobj);
            mFuncType = 2;
            PDFArray c0Obj = (PDFArray)funcobj.get("/C0", true);
            // /C0 is optional and defaults to the single value 0, giving one output unless /C1 or
            // /C0 say otherwise.
            if(c0Obj != null)
            {
                mC0 = new double[c0Obj.size()];
                for(int i = 0; i < c0Obj.size(); i++)
                    mC0[i] = ((PDFNumber)c0Obj.elemetAt(i, true)).getValue();

            } else
            {
                mC0 = new double[] {
                    0.0D
                };
            }
            // /C1 is optional and defaults to the single value 1. It is indexed in step with C0,
            // so it needs at least as many entries as C0.
            PDFArray c1Obj = (PDFArray)funcobj.get("/C1", true);
            if(c1Obj != null)
            {
                mC1 = new double[c1Obj.size()];
                for(int i = 0; i < c1Obj.size(); i++)
                    mC1[i] = ((PDFNumber)c1Obj.elemetAt(i, true)).getValue();

            } else
            {
                mC1 = new double[] {
                    1.0D
                };
            }
            // /N is read without a null check, so the exponent has to be present as a number.
            mN = ((PDFNumber)funcobj.get("/N", true)).getValue();
        }

        /**
         * Only the first input is used, and it is not clipped to the domain here. For example,
         * with C0 [0], C1 [1] and N 2, an input of 0.5 gives 0 + 0.25 * (1 - 0) = 0.25. Math.pow
         * returns NaN for a negative input with a non-integer N, and that NaN carries into every
         * output.
         */
        public double[] getValue(double inValue[])
        {
            double value[] = inValue;
            int size = mC0.length;
            value = new double[size];
            for(int i = 0; i < size; i++)
                value[i] = mC0[i] + Math.pow(inValue[0], mN) * (mC1[i] - mC0[i]);

            return value;
        }

        private double mC0[];
        private double mC1[];
        private double mN;
    }

    /**
     * Stitching function: the domain is split into consecutive subdomains by /Bounds, each served
     * by one child function. An input is routed to the child for its subdomain, after being
     * rescaled into that child's encode pair. Child i serves the subdomain ending at Bounds[i],
     * and the last child serves the part from the last bound up to the domain maximum.
     */
    private class Type3Function extends Function
    {

        public Type3Function(PDFObject funcobj)
            throws IOException
        {
            super(funcobj);
            mFunctions = new Vector();
            mBounds = null;
            mEncode = null;
            mFuncType = 3;
            // Each child is built through getFunction, so children can be of any supported kind,
            // including nested stitching functions. They are kept only in this object's list, in
            // order, and not entered in the static cache.
            PDFArray funcsObj = (PDFArray)funcobj.get("/Functions", true);
            for(int i = 0; i < funcsObj.size(); i++)
                mFunctions.add(getFunction(funcsObj.elemetAt(i, true)));

            // One bound fewer than there are children is expected, since k - 1 bounds split the
            // domain into k parts.
            PDFArray boundsObj = (PDFArray)funcobj.get("/Bounds", true);
            mBounds = new double[boundsObj.size()];
            for(int i = 0; i < boundsObj.size(); i++)
                mBounds[i] = ((PDFNumber)boundsObj.elemetAt(i, true)).getValue();

            // Two encode values per child. Child i reads mEncode[2i] and mEncode[2i + 1].
            PDFArray encodeObj = (PDFArray)funcobj.get("/Encode", true);
            mEncode = new double[encodeObj.size()];
            for(int i = 0; i < encodeObj.size(); i++)
                mEncode[i] = ((PDFNumber)encodeObj.elemetAt(i, true)).getValue();

        }

        /**
         * Walks the subdomains from left to right and returns the first child's result whose
         * subdomain holds the input. For example, with Domain [0, 1], Bounds [0.5] and Encode [0 1
         * 0 1], an input of 0.25 lies in [0, 0.5) and is rescaled to 0.5 for child 0. An input of
         * 0.75 falls through to the last interval [0.5, 1] and is rescaled to 0.5 for child 1.
         */
        public double[] getValue(double inValue[])
        {
            double low = 0.0D;
            // high starts at the domain minimum so that the first pass sets low to it; the initial
            // value of low is overwritten before it is ever compared.
            double high = mDomain[0];
            int i = 0;
            for(; i < mBounds.length; i++)
            {
                low = high;
                high = mBounds[i];
                // Intervals before the last are half-open, so an input exactly on a bound goes to
                // the next child: with bound 0.5, an input of 0.5 is handled by child 1.
                if(inValue[0] >= low && inValue[0] < high)
                {
                    double x = FunctionHandler.interpolate(inValue[0], low, high, mEncode[2 * i], mEncode[2 * i + 1]);
                    double val[] = ((Function)mFunctions.elementAt(i)).getValue(new double[] {
                        x
                    });
                    return val;
                }
            }

            // After the loop, i equals the number of bounds, which indexes the last child and its
            // encode pair. The last interval is closed on the right, so the domain maximum itself
            // is accepted.
            low = high;
            high = mDomain[1];
            if(inValue[0] >= low && inValue[0] <= high)
            {
                double x = FunctionHandler.interpolate(inValue[0], low, high, mEncode[2 * i], mEncode[2 * i + 1]);
                double val[] = ((Function)mFunctions.elementAt(i)).getValue(new double[] {
                    x
                });
                return val;
            } else
            {
                // An input outside the domain, below the minimum or above the maximum, matches no
                // interval and yields an empty array instead of an exception; callers have to
                // handle a zero-length result.
                return new double[0];
            }
        }

        private Vector mFunctions;
        private double mBounds[];
        private double mEncode[];
    }

    /**
     * PostScript calculator function. The constructor splits the stream text into a program list
     * that holds operand and operator strings, with brace-delimited procedures collected as
     * Vectors. getValue pushes the inputs and then each program element onto a PSStack, which runs
     * operators as soon as they are pushed; the values left on the stack are the outputs.
     */
    private class Type4Function extends Function
    {

        public Type4Function(PDFObject funcobj)
            throws IOException
        {
            super(funcobj);
            mProgram = new Vector();
            mFuncType = 4;
            // ISO-8859-1 turns each byte into exactly one char, so the program text is never
            // rejected for invalid byte sequences.
            String prog = new String(((PDFStream)funcobj).getDecodedData(), "iso8859-1");
            // Keeps only the text between the first "{" and the last "}", dropping the outer
            // braces that wrap the whole program; inner braces remain and are handled by the loop.
            prog = prog.substring(prog.indexOf("{") + 1, prog.lastIndexOf("}"));
            // Tokens are split on whitespace only, so braces are found with indexOf inside tokens;
            // a brace may be a token of its own or stuck to the front or end of another token.
            StringTokenizer tokenizer = new StringTokenizer(prog);
            // Tokens between inner braces are collected into a nested procedure vector
            Vector proc = null;
            // Holds the procedures that enclose the one being filled while a deeper one is open.
            // When it is empty, the open procedure is at the top level and goes straight into
            // mProgram once it closes.
            Stack procs = new Stack();
            while(tokenizer.hasMoreElements()) 
            {
                String token = (String)tokenizer.nextElement();
                // For example, the text "{ 2 copy gt { exch } if pop }" is reduced to "2 copy gt {
                // exch } if pop", and parsing gives mProgram = ["2", "copy", "gt", ["exch"], "if",
                // "pop"], with the procedure stored as a Vector just before the "if" that consumes
                // it.
                if(proc != null)
                {
                    // A closing brace ends the open procedure. Any text before the brace in the
                    // same token, as in "exch}", is kept as its last element.
                    int idx = token.indexOf("}");
                    if(idx != -1)
                    {
                        token = token.substring(0, idx);
                        if(token.length() > 0)
                            proc.add(token);
                        if(procs.isEmpty())
                        {
                            // A completed top-level procedure becomes one element of mProgram,
                            // where it sits as a single operand until "if" or "ifelse" consumes
                            // it.
                            mProgram.add(proc);
                            proc = null;
                        } else
                        {
                            // A completed nested procedure is added as one element of the
                            // procedure that encloses it, and that enclosing procedure becomes the
                            // open one again.
                            Vector inner = proc;
                            proc = (Vector)procs.pop();
                            proc.add(inner);
                        }
                    } else
                    if(token.indexOf("{") != -1)
                    {
                        // An opening brace inside a procedure saves the current one on procs and
                        // starts a new one. So "{ a { b } c }" ends up as the Vector [a, [b], c].
                        procs.push(proc);
                        proc = new Vector();
                        token = token.substring(token.indexOf("{") + 1);
                        if(token.length() > 0)
                            proc.add(token);
                    } else
                    if(token.length() > 0)
                        proc.add(token);
                } else
                {
                    // At the top level an opening brace starts a new procedure without pushing
                    // anything. procs stays empty, so the matching closing brace sends the
                    // procedure to mProgram.
                    int idx = token.indexOf("{");
                    if(idx != -1)
                    {
                        token = token.substring(idx + 1);
                        proc = new Vector();
                    }
                    // Text left after the brace, or any ordinary token, goes into the open
                    // procedure if there is one, otherwise straight into the program.
                    if(token.length() > 0)
                        if(proc != null)
                            proc.add(token);
                        else
                            mProgram.add(token);
                }
            }
        }

        /**
         * Outputs are sized from the range, so their count is mRange.length / 2 whatever the
         * program leaves behind. Inputs are pushed first, in order, as decimal strings, so the
         * first input ends up deepest on the stack. The program elements are then pushed one after
         * another, and each operator runs as soon as it is pushed.
         */
        public double[] getValue(double inVal[])
        {
            double value[] = new double[mRange.length / 2];
            // Holds the input or program element that was being pushed when an error was found, so
            // that the log message can name it.
            Object errorObj = null;
            try
            {
                PSStack stack = new PSStack();
                for(int i = 0; i < inVal.length; i++)
                {
                    // Each number is converted to its Double string form, for example 0.5 becomes
                    // "0.5", because PSStack keeps every operand as a string.
                    stack.push(inVal[i] + "");
                    // PSStack.push never throws; it records failures in its last error instead, so
                    // that error is checked after every push and rethrown to stop evaluation at
                    // the first failing element.
                    if(stack.getLastError() != null)
                    {
                        errorObj = Double.valueOf(inVal[i]);
                        throw stack.getLastError();
                    }
                }

                for(int i = 0; i < mProgram.size(); i++)
                {
                    // Procedure Vectors match no operator name and are pushed unchanged as
                    // operands, ready for a following "if" or "ifelse".
                    stack.push(mProgram.elementAt(i));
                    if(stack.getLastError() != null)
                    {
                        errorObj = mProgram.elementAt(i);
                        throw stack.getLastError();
                    }
                }

                // Results are read from the bottom of the stack up. Extra values beyond the output
                // count are ignored, and if fewer are left, the remaining slots keep their initial
                // 0.0.
                for(int i = 0; i < stack.size() && i < value.length; i++)
                    value[i] = (new Double(stack.elementAt(i).toString())).doubleValue();

            }
            catch(Exception e)
            {
                // Any failure, whether in an operator or while reading results, is logged and not
                // rethrown. The caller gets the array as filled so far, with zeros in the slots
                // that were never reached.
                Logger.log((new StringBuilder()).append("Exception in executing type4 function: obj=").append(errorObj).append(",error=").append(e.getMessage()).toString(), Logger.EXCEPTION);
            }
            return value;
        }

        /**
         * Parsed program: Strings for operands and operators, and Vectors, possibly nested, for
         * procedures.
         */
        private Vector mProgram;

        
        // Stack that executes PostScript calculator operators as they are pushed;
        // operands and results are kept as strings
        private class PSStack extends Stack
        {
            /**
             * Runs item as an operator when its string matches one of the names below; otherwise
             * pushes it as an operand. Operands are popped as strings and results pushed back as
             * strings, so numbers travel in their Java toString form, such as "3.0" for doubles or
             * "3" for integers. Any exception, such as popping an empty stack, a failed cast or an
             * unparsable number, is recorded in mLastError and not thrown. The item itself is
             * returned in every case.
             */
            public Object push(Object item)
            {
                try
                {
                if("abs".equals(item))
                {
                    // Operators pop their operands from the top down, so for two-operand operators
                    // the first value popped is the right-hand operand.
                    Object o = pop();
                    super.push((new Double(Math.abs((new Double((String)o)).doubleValue()))).toString());
                } else
                    if("add".equals(item))
                    {
                        // Pops the top value as the second addend and the one below it as the
                        // first; for example, "2" "3" add leaves "5.0".
                        Object o2 = pop();
                        Object o1 = pop();
                        double newval = (new Double((String)o1)).doubleValue() + (new Double((String)o2)).doubleValue();
                        super.push((new Double(newval)).toString());
                    } else
                        if("atan".equals(item))
                        {
                            // The top operand is the denominator and the one below it is the
                            // numerator. atan2 gives radians, which are converted to degrees, so 1
                            // 1 atan gives 45.0.
                            double den = (new Double((String)pop())).doubleValue();
                            double num = (new Double((String)pop())).doubleValue();
                            double angle = Math.toDegrees(Math.atan2(num, den));
                            super.push((new Double(angle)).toString());
                        } else
                            if("ceiling".equals(item))
                            {
                                // Rounds up to the next whole number but keeps a double: 2.1
                                // ceiling gives "3.0" and -2.1 gives "-2.0".
                                double num1 = (new Double((String)pop())).doubleValue();
                                double num2 = Math.ceil(num1);
                                super.push((new Double(num2)).toString());
                            } else
                                if("cos".equals(item))
                                {
                                    // The operand is taken as degrees and converted before
                                    // Math.cos, so 60 cos gives about 0.5.
                                    double angle = (new Double((String)pop())).doubleValue();
                                    double real = Math.cos(Math.toRadians(angle));
                                    super.push((new Double(real)).toString());
                                } else
                                    if("cvi".equals(item))
                                    {
                                        // Truncates toward zero and pushes a plain integer string:
                                        // "3.9" gives "3" and "-3.9" gives "-3". The bitwise
                                        // operators need this integer form, because they parse
                                        // with Integer.
                                        int i = (new Double((String)pop())).intValue();
                                        super.push((new Integer(i)).toString());
                                    } else
                                        if("cvr".equals(item))
                                            ;
                                        else
                                            if("div".equals(item))
                                            {
                                                // Division is done in doubles, so dividing by zero
                                                // pushes "Infinity" or "NaN" instead of recording an
                                                // error.
                                                double num2 = (new Double((String)pop())).doubleValue();
                                                double num1 = (new Double((String)pop())).doubleValue();
                                                double quotinent = num1 / num2;
                                                super.push((new Double(quotinent)).toString());
                                            } else
                                                if("exp".equals(item))
                                                {
                                                    // The top value is the exponent and the next one the
                                                    // base: 2 3 exp gives "8.0".
                                                    double exponent = (new Double((String)pop())).doubleValue();
                                                    double base = (new Double((String)pop())).doubleValue();
                                                    double real = Math.pow(base, exponent);
                                                    super.push((new Double(real)).toString());
                                                } else
                                                    if("floor".equals(item))
                                                    {
                                                        // Rounds down but keeps a double: -2.1 floor gives
                                                        // "-2.0".
                                                        double num1 = (new Double((String)pop())).doubleValue();
                                                        double num2 = Math.floor(num1);
                                                        super.push((new Double(num2)).toString());
                                                    } else
                                                        if("idiv".equals(item))
                                                        {
                                                            double num2 = (new Double((String)pop())).doubleValue();
                                                            double num1 = (new Double((String)pop())).doubleValue();
                                                            // The double quotient is cast to int, which
                                                            // truncates toward zero: 7 2 idiv gives "3" and -7 2
                                                            // idiv gives "-3".
                                                            int quotinent = (int)(num1 / num2);
                                                            super.push((new Integer(quotinent)).toString());
                                                        } else
                                                            if("ln".equals(item))
                                                            {
                                                                // Natural logarithm. A zero operand pushes
                                                                // "-Infinity" and a negative one "NaN"; neither is
                                                                // recorded as an error.
                                                                double num = (new Double((String)pop())).doubleValue();
                                                                double real = Math.log(num);
                                                                super.push((new Double(real)).toString());
                                                            } else
                                                                if("log".equals(item))
                                                                {
                                                                    double num = (new Double((String)pop())).doubleValue();
                                                                    // Base-10 logarithm, so 100 log gives "2.0".
                                                                    double real = Math.log10(num);
                                                                    super.push((new Double(real)).toString());
                                                                } else
                                                                    if("mod".equals(item))
                                                                    {
                                                                        double num2 = (new Double((String)pop())).doubleValue();
                                                                        double num1 = (new Double((String)pop())).doubleValue();
                                                                        // Java's % keeps the sign of the dividend: -7 3 mod
                                                                        // gives "-1.0" and 7 -3 mod gives "1.0".
                                                                        double remainder = num1 % num2;
                                                                        super.push((new Double(remainder)).toString());
                                                                    } else
                                                                        if("mul".equals(item))
                                                                        {
                                                                            double num2 = (new Double((String)pop())).doubleValue();
                                                                            double num1 = (new Double((String)pop())).doubleValue();
                                                                            // The product is computed in doubles; 2 3 mul gives
                                                                            // "6.0".
                                                                            double product = num1 * num2;
                                                                            super.push((new Double(product)).toString());
                                                                        } else
                                                                            if("neg".equals(item))
                                                                            {
                                                                                // Negates the operand; 5 neg gives "-5.0".
                                                                                double num = (new Double((String)pop())).doubleValue();
                                                                                super.push((new Double(-num)).toString());
                                                                            } else
                                                                                if("round".equals(item))
                                                                                {
                                                                                    double num1 = (new Double((String)pop())).doubleValue();
                                                                                    // Math.round rounds halves upward: 2.5 gives "3.0"
                                                                                    // and -2.5 gives "-2.0".
                                                                                    double num2 = Math.round(num1);
                                                                                    super.push((new Double(num2)).toString());
                                                                                } else
                                                                                    if("sin".equals(item))
                                                                                    {
                                                                                        double angle = (new Double((String)pop())).doubleValue();
                                                                                        // The operand is taken as degrees, so 30 sin gives
                                                                                        // about 0.5.
                                                                                        double real = Math.sin(Math.toRadians(angle));
                                                                                        super.push((new Double(real)).toString());
                                                                                    } else
                                                                                        if("sqrt".equals(item))
                                                                                        {
                                                                                            double num = (new Double((String)pop())).doubleValue();
                                                                                            // Square root in doubles; a negative operand pushes
                                                                                            // "NaN".
                                                                                            double real = Math.sqrt(num);
                                                                                            super.push((new Double(real)).toString());
                                                                                        } else
                                                                                            if("sub".equals(item))
                                                                                            {
                                                                                                double num2 = (new Double((String)pop())).doubleValue();
                                                                                                // The lower operand minus the top one: 5 3 sub gives
                                                                                                // "2.0".
                                                                                                double num1 = (new Double((String)pop())).doubleValue();
                                                                                                double difference = num1 - num2;
                                                                                                super.push((new Double(difference)).toString());
                                                                                            } else
                                                                                                if("truncate".equals(item))
                                                                                                {
                                                                                                    double num1 = (new Double((String)pop())).doubleValue();
                                                                                                    // Drops the fraction by casting to int and back:
                                                                                                    // -2.7 gives "-2.0".
                                                                                                    double num2 = new Double((int)num1 + "");
                                                                                                    super.push((new Double(num2)).toString());
                                                                                                } else
                                                                                                    if("and".equals(item))
                                                                                                    {
                                                                                                        // Acts as a logical operator when the lower operand
                                                                                                        // is "true" or "false", and as a bitwise one
                                                                                                        // otherwise. In the bitwise case both operands have
                                                                                                        // to parse as integers: "3" works, but "3.0" raises
                                                                                                        // a NumberFormatException, which is recorded as the
                                                                                                        // error.
                                                                                                        Object val2 = pop();
                                                                                                        Object val1 = pop();
                                                                                                        if("true".equals(val1))
                                                                                                        {
                                                                                                            if("true".equals(val2))
                                                                                                                super.push("true");
                                                                                                            else
                                                                                                                super.push("false");
                                                                                                        } else
                                                                                                        if("false".equals(val1))
                                                                                                        {
                                                                                                            super.push("false");
                                                                                                        } else
                                                                                                        {
                                                                                                            int i1 = (new Integer((String)val1)).intValue();
                                                                                                            int i2 = (new Integer((String)val2)).intValue();
                                                                                                            int i3 = i1 & i2;
                                                                                                            super.push((new Integer(i3)).toString());
                                                                                                        }
                                                                                                    } else
                                                                                                        if("bitshift".equals(item))
                                                                                                        {
                                                                                                            // Shifts the lower operand left by the top operand,
                                                                                                            // both truncated to int: 1 3 bitshift gives "8".
                                                                                                            int shift = (new Double((String)pop())).intValue();
                                                                                                            int i1 = (new Double((String)pop())).intValue();
                                                                                                            int i2 = i1 << shift;
                                                                                                            super.push((new Integer(i2)).toString());
                                                                                                        } else
                                                                                                            if("eq".equals(item))
                                                                                                            {
                                                                                                                Object o2 = pop();
                                                                                                                Object o1 = pop();
                                                                                                                // Compares as numbers when both operands parse, so
                                                                                                                // "1" and "1.0" are equal. Otherwise it falls back
                                                                                                                // to object equality, which makes "true" equal to
                                                                                                                // "true".
                                                                                                                Double d1 = toNumber(o1);
                                                                                                                Double d2 = toNumber(o2);
                                                                                                                if(d1 != null && d2 != null ? d1.doubleValue() == d2.doubleValue() : o2.equals(o1))
                                                                                                                    super.push("true");
                                                                                                                else
                                                                                                                    super.push("false");
                                                                                                            } else
                                                                                                                if("false".equals(item))
                                                                                                                {
                                                                                                                    super.push("false");
                                                                                                                } else
                                                                                                                    if("ge".equals(item))
                                                                                                                    {
                                                                                                                        // Operands are cast to String, so a procedure Vector
                                                                                                                        // here raises a ClassCastException that is recorded
                                                                                                                        // as the error. Numbers compare numerically;
                                                                                                                        // otherwise the strings are compared by character
                                                                                                                        // order.
                                                                                                                        String str2 = (String)pop();
                                                                                                                        String str1 = (String)pop();
                                                                                                                        Double d1 = toNumber(str1);
                                                                                                                        Double d2 = toNumber(str2);
                                                                                                                        if(d1 != null && d2 != null)
                                                                                                                        {
                                                                                                                            if(d1.doubleValue() >= d2.doubleValue())
                                                                                                                                super.push("true");
                                                                                                                            else
                                                                                                                                super.push("false");
                                                                                                                        } else
                                                                                                                        {
                                                                                                                            // String fallback: compareTo orders by character
                                                                                                                            // codes, so "false" ge "true" pushes "false".
                                                                                                                            int result = str1.compareTo(str2);
                                                                                                                            if(result >= 0)
                                                                                                                                super.push("true");
                                                                                                                            else
                                                                                                                                super.push("false");
                                                                                                                        }
                                                                                                                    } else
                                                                                                                        if("gt".equals(item))
                                                                                                                        {
                                                                                                                            // Same scheme as ge but strict: 3 3 gt gives
                                                                                                                            // "false".
                                                                                                                            String str2 = (String)pop();
                                                                                                                            String str1 = (String)pop();
                                                                                                                            Double d1 = toNumber(str1);
                                                                                                                            Double d2 = toNumber(str2);
                                                                                                                            if(d1 != null && d2 != null)
                                                                                                                            {
                                                                                                                                if(d1.doubleValue() > d2.doubleValue())
                                                                                                                                    super.push("true");
                                                                                                                                else
                                                                                                                                    super.push("false");
                                                                                                                            } else
                                                                                                                            {
                                                                                                                                int result = str1.compareTo(str2);
                                                                                                                                if(result > 0)
                                                                                                                                    super.push("true");
                                                                                                                                else
                                                                                                                                    super.push("false");
                                                                                                                            }
                                                                                                                        } else
                                                                                                                            if("le".equals(item))
                                                                                                                            {
                                                                                                                                // Same scheme as ge with <=: 2 3 le gives "true".
                                                                                                                                String str2 = (String)pop();
                                                                                                                                String str1 = (String)pop();
                                                                                                                                Double d1 = toNumber(str1);
                                                                                                                                Double d2 = toNumber(str2);
                                                                                                                                if(d1 != null && d2 != null)
                                                                                                                                {
                                                                                                                                    if(d1.doubleValue() <= d2.doubleValue())
                                                                                                                                        super.push("true");
                                                                                                                                    else
                                                                                                                                        super.push("false");
                                                                                                                                } else
                                                                                                                                {
                                                                                                                                    int result = str1.compareTo(str2);
                                                                                                                                    if(result <= 0)
                                                                                                                                        super.push("true");
                                                                                                                                    else
                                                                                                                                        super.push("false");
                                                                                                                                }
                                                                                                                            } else
                                                                                                                                if("lt".equals(item))
                                                                                                                                {
                                                                                                                                    // Same scheme as ge with a strict <: 3 2 lt gives
                                                                                                                                    // "false".
                                                                                                                                    String str2 = (String)pop();
                                                                                                                                    String str1 = (String)pop();
                                                                                                                                    Double d1 = toNumber(str1);
                                                                                                                                    Double d2 = toNumber(str2);
                                                                                                                                    if(d1 != null && d2 != null)
                                                                                                                                    {
                                                                                                                                        if(d1.doubleValue() < d2.doubleValue())
                                                                                                                                            super.push("true");
                                                                                                                                        else
                                                                                                                                            super.push("false");
                                                                                                                                    } else
                                                                                                                                    {
                                                                                                                                        int result = str1.compareTo(str2);
                                                                                                                                        if(result < 0)
                                                                                                                                            super.push("true");
                                                                                                                                        else
                                                                                                                                            super.push("false");
                                                                                                                                    }
                                                                                                                                } else
                                                                                                                                    if("ne".equals(item))
                                                                                                                                    {
                                                                                                                                        // The inverse of eq: the numeric test when both
                                                                                                                                        // operands parse as numbers, otherwise object
                                                                                                                                        // equality, with the boolean result flipped.
                                                                                                                                        Object o2 = pop();
                                                                                                                                        Object o1 = pop();
                                                                                                                                        Double d1 = toNumber(o1);
                                                                                                                                        Double d2 = toNumber(o2);
                                                                                                                                        if(d1 != null && d2 != null ? d1.doubleValue() == d2.doubleValue() : o1.equals(o2))
                                                                                                                                            super.push("false");
                                                                                                                                        else
                                                                                                                                            super.push("true");
                                                                                                                                    } else
                                                                                                                                        if("not".equals(item))
                                                                                                                                        {
                                                                                                                                            // Flips a boolean, or takes the bitwise complement
                                                                                                                                            // of an integer: "5" not gives "-6".
                                                                                                                                            Object o = pop();
                                                                                                                                            if("true".equals(o))
                                                                                                                                                super.push("false");
                                                                                                                                            else
                                                                                                                                            if("false".equals(o))
                                                                                                                                            {
                                                                                                                                                super.push("true");
                                                                                                                                            } else
                                                                                                                                            {
                                                                                                                                                // An operand that is neither a boolean nor an
                                                                                                                                                // integer, such as "2.0", is popped and nothing is
                                                                                                                                                // pushed back.
                                                                                                                                                Integer i = toInteger(o);
                                                                                                                                                if(i != null)
                                                                                                                                                    super.push(~i.intValue() + "");
                                                                                                                                            }
                                                                                                                                        } else
                                                                                                                                            if("or".equals(item))
                                                                                                                                            {
                                                                                                                                                Object o2 = pop();
                                                                                                                                                Object o1 = pop();
                                                                                                                                                // Boolean or when both operands are "false" or
                                                                                                                                                // either is "true"; otherwise a bitwise or of two
                                                                                                                                                // integers, for example 5 3 or gives "7". If either
                                                                                                                                                // operand fails to parse as an integer, both are
                                                                                                                                                // dropped.
                                                                                                                                                if("false".equals(o1) && "false".equals(o2))
                                                                                                                                                    super.push("false");
                                                                                                                                                else
                                                                                                                                                if("true".equals(o1) || "true".equals(o2))
                                                                                                                                                {
                                                                                                                                                    super.push("true");
                                                                                                                                                } else
                                                                                                                                                {
                                                                                                                                                    Integer i1 = toInteger(o1);
                                                                                                                                                    Integer i2 = toInteger(o2);
                                                                                                                                                    if(i1 != null && i2 != null)
                                                                                                                                                        super.push((i1.intValue() | i2.intValue()) + "");
                                                                                                                                                }
                                                                                                                                            } else
                                                                                                                                                if("true".equals(item))
                                                                                                                                                {
                                                                                                                                                    super.push("true");
                                                                                                                                                } else
                                                                                                                                                    if("xor".equals(item))
                                                                                                                                                    {
                                                                                                                                                        Object o2 = pop();
                                                                                                                                                        Object o1 = pop();
                                                                                                                                                        // Two "true" operands give "false", exactly one
                                                                                                                                                        // gives "true" and two "false" give "false".
                                                                                                                                                        // Otherwise it is a bitwise xor of integers: 5 3 xor
                                                                                                                                                        // gives "6".
                                                                                                                                                        if("true".equals(o1) && "true".equals(o2))
                                                                                                                                                            super.push("false");
                                                                                                                                                        else
                                                                                                                                                        if("true".equals(o1) || "true".equals(o2))
                                                                                                                                                        {
                                                                                                                                                            super.push("true");
                                                                                                                                                        } else
                                                                                                                                                        if("false".equals(o1) && "false".equals(o2))
                                                                                                                                                        {
                                                                                                                                                            super.push("false");
                                                                                                                                                        } else
                                                                                                                                                        {
                                                                                                                                                            Integer i1 = toInteger(o1);
                                                                                                                                                            Integer i2 = toInteger(o2);
                                                                                                                                                            if(i1 != null && i2 != null)
                                                                                                                                                                super.push((i1.intValue() ^ i2.intValue()) + "");
                                                                                                                                                        }
                                                                                                                                                    } else
                                                                                                                                                        if("if".equals(item))
                                                                                                                                                        {
                                                                                                                                                            // Pops the procedure and then the condition below
                                                                                                                                                            // it. When the condition is "true", each element of
                                                                                                                                                            // the procedure goes through push again, so
                                                                                                                                                            // operators run and nested procedures are handled
                                                                                                                                                            // recursively. Any other condition discards the
                                                                                                                                                            // procedure without running it.
                                                                                                                                                            Vector proc = (Vector)pop();
                                                                                                                                                            String bool = (String)pop();
                                                                                                                                                            if("true".equals(bool))
                                                                                                                                                            {
                                                                                                                                                                // Errors from the nested pushes are recorded in
                                                                                                                                                                // mLastError, and the caller sees them after this
                                                                                                                                                                // outer push returns.
                                                                                                                                                                for(int i = 0; i < proc.size(); i++)
                                                                                                                                                                    push(proc.elementAt(i));

                                                                                                                                                            }
                                                                                                                                                        } else
                                                                                                                                                            if("ifelse".equals(item))
                                                                                                                                                            {
                                                                                                                                                                // The top procedure is the else branch and the one
                                                                                                                                                                // below it the then branch. A condition that is
                                                                                                                                                                // neither "true" nor "false" runs neither branch.
                                                                                                                                                                Vector proc2 = (Vector)pop();
                                                                                                                                                                Vector proc1 = (Vector)pop();
                                                                                                                                                                String bool = (String)pop();
                                                                                                                                                                if("true".equals(bool))
                                                                                                                                                                {
                                                                                                                                                                    for(int i = 0; i < proc1.size(); i++)
                                                                                                                                                                        push(proc1.elementAt(i));

                                                                                                                                                                } else
                                                                                                                                                                if("false".equals(bool))
                                                                                                                                                                {
                                                                                                                                                                    for(int i = 0; i < proc2.size(); i++)
                                                                                                                                                                        push(proc2.elementAt(i));

                                                                                                                                                                }
                                                                                                                                                            } else
                                                                                                                                                                if("copy".equals(item))
                                                                                                                                                                {
                                                                                                                                                                    // With an integer n, the top n operands are popped
                                                                                                                                                                    // into original order and pushed back twice, so "x"
                                                                                                                                                                    // "y" 2 copy leaves x y x y; 0 copy changes nothing.
                                                                                                                                                                    Object o = pop();
                                                                                                                                                                    Integer n = toInteger(o);
                                                                                                                                                                    if(n != null)
                                                                                                                                                                    {
                                                                                                                                                                        Vector values = new Vector();
                                                                                                                                                                        // values.add(0, ...) inserts each popped item at the
                                                                                                                                                                        // front, which restores the bottom-to-top order.
                                                                                                                                                                        for(int i = 0; i < n.intValue(); i++)
                                                                                                                                                                            values.add(0, pop());

                                                                                                                                                                        for(int i = 0; i < 2; i++)
                                                                                                                                                                        {
                                                                                                                                                                            for(int j = 0; j < values.size(); j++)
                                                                                                                                                                                super.push(values.elementAt(j));

                                                                                                                                                                        }

                                                                                                                                                                    } else
                                                                                                                                                                    {
                                                                                                                                                                        // When the top operand is not an integer, both top
                                                                                                                                                                        // items are popped and only the lower one is pushed
                                                                                                                                                                        // back, so the stack ends up one item shorter.
                                                                                                                                                                        String s2 = (String)o;
                                                                                                                                                                        String s1 = (String)pop();
                                                                                                                                                                        super.push(s1);
                                                                                                                                                                    }
                                                                                                                                                                } else
                                                                                                                                                                    if("dup".equals(item))
                                                                                                                                                                        super.push(lastElement());
                                                                                                                                                                    else
                                                                                                                                                                        if("exch".equals(item))
                                                                                                                                                                        {
                                                                                                                                                                            // Swaps the top two items, whatever their type.
                                                                                                                                                                            Object o2 = pop();
                                                                                                                                                                            Object o1 = pop();
                                                                                                                                                                            super.push(o2);
                                                                                                                                                                            super.push(o1);
                                                                                                                                                                        } else
                                                                                                                                                                            if("index".equals(item))
                                                                                                                                                                            {
                                                                                                                                                                                // n counts down from the top after n itself has been
                                                                                                                                                                                // popped, so 0 index duplicates the top item and 1
                                                                                                                                                                                // index copies the one below it. A position below
                                                                                                                                                                                // the bottom pushes nothing.
                                                                                                                                                                                Integer n = toInteger(pop());
                                                                                                                                                                                if(n != null)
                                                                                                                                                                                {
                                                                                                                                                                                    int index = (size() - 1) - n.intValue();
                                                                                                                                                                                    if(index >= 0)
                                                                                                                                                                                        super.push(elementAt(index));
                                                                                                                                                                                }
                                                                                                                                                                            } else
                                                                                                                                                                                if("pop".equals(item))
                                                                                                                                                                                    pop();
                                                                                                                                                                                else
                                                                                                                                                                                    if("roll".equals(item))
                                                                                                                                                                                    {
                                                                                                                                                                                        // Pops the shift count j and then the count n, and
                                                                                                                                                                                        // rotates the top n items by j positions toward the
                                                                                                                                                                                        // top. For example, a b c 3 1 roll leaves c a b, and
                                                                                                                                                                                        // a b c 3 -1 roll leaves b c a.
                                                                                                                                                                                        Integer j = toInteger(pop());
                                                                                                                                                                                        Integer n = toInteger(pop());
                                                                                                                                                                                        if(j != null && n != null)
                                                                                                                                                                                        {
                                                                                                                                                                                            Vector values = new Vector();
                                                                                                                                                                                            for(int i = 0; i < n.intValue(); i++)
                                                                                                                                                                                                values.add(0, pop());

                                                                                                                                                                                            // Normalises j into [0, n) even when negative. For n
                                                                                                                                                                                            // = 3 and j = -1, ((-1 % 3) + 3) % 3 = 2, which is
                                                                                                                                                                                            // the same as rolling by 2. n = 0 gives 0.
                                                                                                                                                                                            int rollcnt = n.intValue() > 0 ? ((j.intValue() % n.intValue()) + n.intValue()) % n.intValue() : 0;
                                                                                                                                                                                            // The item that ends up deepest is the one rollcnt
                                                                                                                                                                                            // places from the end. For n = 3 and rollcnt 1,
                                                                                                                                                                                            // curidx = 2, so c is pushed first, then the index
                                                                                                                                                                                            // wraps to a and b.
                                                                                                                                                                                            int curidx = n.intValue() - rollcnt;
                                                                                                                                                                                            // Keeps curidx inside the list when rollcnt is 0
                                                                                                                                                                                            // (curidx would otherwise equal n) and avoids modulo
                                                                                                                                                                                            // by zero when n is 0.
                                                                                                                                                                                            curidx %= Math.max(n.intValue(), 1);
                                                                                                                                                                                            int i = curidx;
                                                                                                                                                                                            for(int cnt = 0; cnt < n.intValue(); cnt++)
                                                                                                                                                                                            {
                                                                                                                                                                                                super.push(values.elementAt(i++));
                                                                                                                                                                                                if(i == n.intValue())
                                                                                                                                                                                                    i = 0;
                                                                                                                                                                                            }

                                                                                                                                                                                        }
                                                                                                                                                                                    } else
                                                                                                                                                                                    {
                                                                                                                                                                                        // Any string that is not an operator name, such as a
                                                                                                                                                                                        // number or an unknown word, and any procedure
                                                                                                                                                                                        // Vector is pushed unchanged as an operand.
                                                                                                                                                                                        super.push(item);
                                                                                                                                                                                    }
                }
                catch(Exception e)
                {
                    // Recording the error instead of throwing leaves the stack as it stood at the
                    // failure, with the operands already popped gone. The caller is expected to
                    // check getLastError after each push.
                    mLastError = e;
                }
                return item;
            }

            /**
             * Parses a string operand as a double, returning null when it is not numeric, such as
             * "true". A non-String operand fails the cast with a ClassCastException, which is not
             * caught here and reaches push's handler.
             */
            private Double toNumber(Object o)
            {
                try
                {
                    return new Double((String)o);
                }
                catch(NumberFormatException nfe)
                {
                    return null;
                }
            }

            /**
             * Parses a string operand as an integer only; a value written with a decimal point,
             * such as "3.0", gives null, and so does a non-numeric one.
             */
            private Integer toInteger(Object o) {
                try {
                    return new Integer((String)o);
                } catch(NumberFormatException nfe) {
                    return null;
                }
            }

            /**
             * Returns the most recent failure recorded by push. It is never cleared, so once set
             * it stays set; getValue uses a fresh PSStack for each evaluation.
             */
            public Exception getLastError()
            {
                return mLastError;
            }

            private Exception mLastError;

            private PSStack()
            {
                mLastError = null;
            }

        }
    }

    /**
     * Reads /FunctionType, truncated to int, and builds the matching subclass, whose constructor
     * parses the rest of the object. Type 3 constructors call back into this method for their
     * children. Kinds other than 0, 2, 3 and 4 are logged as unsupported and yield null.
     */
    private Function getFunction(PDFObject funcobj) throws IOException {
        int funcType = (new Double(((PDFNumber)funcobj.get("/FunctionType", true)).getValue())).intValue();
        switch(funcType)
        {
        case 0:
            return new Type0Function(funcobj);

        case 2:
            return new Type2Function(funcobj);

        case 3:
            return new Type3Function(funcobj);

        case 4:
            return new Type4Function(funcobj);
        }
        Logger.log((new StringBuilder()).append("Function type not supported: ").append(funcType).toString(), Logger.ERROR);
        return null;
    }

    public FunctionHandler()
    {
    }

    /**
     * Static, so the table is shared by every FunctionHandler and lives as long as the class.
     * Hashtable synchronises each individual get and put, but the lookup and the store in getValue
     * are two separate calls.
     */
    private static Hashtable<Integer, Function> mFunctions = new Hashtable();

    /**
     * Evaluates funcobj at inValues, parsing it only when the cache has no entry for its object
     * number or the entry was built from a different object. Parsing failures are logged and give
     * an empty array. The number of inputs expected and outputs returned depends on the function
     * kind.
     */
    public double[] getValue(PDFObject funcobj, double inValues[])
    {
        int objno = funcobj.getObjectNo();
        Function func = mFunctions.get(new Integer(objno));
        // The reference check catches a different object that has the same object number, such as
        // one from another document. That object is parsed anew and replaces the old entry, so the
        // table keeps at most one function per object number.
        if(func == null || func.mSource != funcobj)
        {
            try
            {
                func = getFunction(funcobj);
            }
            catch(IOException e)
            {
                // An IOException while parsing, such as a negative /Size, is logged and nothing is
                // cached, so the next call with this object tries to parse it again.
                Logger.log(e, Logger.EXCEPTION);
                return new double[0];
            }
            // Stored under the object number, so later calls with this same object skip parsing
            // and reuse the evaluator.
            mFunctions.put(new Integer(objno), func);
        }
        return func.getValue(inValues);
    }
}
