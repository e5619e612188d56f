package com.g1.doc1.archive;

/**
  * A Rotation specifies the rotation of an image.
  */
public class Rotation
{
   //////////////////////////////////////////////////////////////////////////////
   // static fields
   //////////////////////////////////////////////////////////////////////////////
   // the immutable instances of enums for different rotation values
   public static final Rotation NONE = new Rotation(0);
   /**
    * Values count counterclockwise quarter turns, so CCW is 1 and CW is 3, which is the same as -1
    * mod 4.
    */
   public static final Rotation CCW = new Rotation(1);
   public static final Rotation HALFWAY = new Rotation(2);
   public static final Rotation CW = new Rotation(3);

   //////////////////////////////////////////////////////////////////////////////
   // instance fields
   //////////////////////////////////////////////////////////////////////////////
   // the value of the rotation enumeration
   protected int myValue;

   //////////////////////////////////////////////////////////////////////////////
   // construction
   //////////////////////////////////////////////////////////////////////////////
   /**
     * Constructs a Rotation.
     * @param v the value of the rotation (counterclockwise
     * 4*90 degree intervals)
     */
   public Rotation(int v)
   {
      // Any int is normalised into 0..3. For example, 5 gives 1 and -1 gives 3 (CW).
      myValue = mod(v,4);
   }

   /**
     * Constructs a Rotation from an Integer.
     * @param v the value of the rotation (counterclockwise
     * 4*90 degree intervals)
     */
   public Rotation(Integer v)
   {
      this(v.intValue());
   }

   /**
     * Constructs a Rotation from a String.
     * @param s the value of the rotation (counterclockwise
     * 4*90 degree intervals)
     */
   public Rotation(String s)
   {
      // Throws NumberFormatException for text that is not an integer.
      this(Integer.parseInt(s));
   }

   //////////////////////////////////////////////////////////////////////////////
   // methods
   //////////////////////////////////////////////////////////////////////////////
   /**
     * Returns the rotation value.
     * @return the value of the rotation (counterclockwise
     * 4*90 degree intervals)
     */
   public int getValue() { return myValue; }

   /**
    * Two Rotations are equal when their normalised values match, so new Rotation(4) equals NONE.
    */
   public boolean equals(Object other) { return other instanceof Rotation && ((Rotation)other).myValue == myValue; }

   public int hashCode() { return myValue; }

   /**
     * Rotates clockwise by 90 degrees.
     */
   public void rotateClockwise()
   {
      // For example, NONE (0) turned clockwise becomes 3 (CW). mod keeps the value from going
      // negative.
      myValue = mod(myValue-1,4);
   }

   /**
     * Rotates counterclockwise by 90 degrees.
     */
   public void rotateCounterClockwise()
   {
      myValue = mod(myValue+1,4);
   }

   /**
     * Rotates halfway (180 degrees).
     */
   public void rotateHalfway()
   {
      myValue = mod(myValue+2,4);
   }

   public String toString()
   {
      return Integer.toString(myValue);
   }

   //////////////////////////////////////////////////////////////////////////////
   // auxiliary methods
   //////////////////////////////////////////////////////////////////////////////
   /**
     * Returns the non-negative remainder of i divided by divisor.
     */
   protected static int mod(int i, int divisor)
   {
      // Java's % keeps the sign of i, for example -5 % 4 is -1. Adding the divisor gives 3.
      int j = (i%divisor);
      if(j<0) j+=divisor;
      return j;
   }
}
