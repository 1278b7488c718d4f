/*
 * Holds fixed lookup tables as public static final fields and declares nothing else, so the tables
 * are read through the class name and are filled when the class is first initialized.
 */
package unnamed;

public abstract class CryptoTables {
   /**
    * Four rising values, so valid indexes run from 0 to 3.
    */
   public static final int[] PERCENT_STEPS;
   /**
    * Each of the four sizes doubles the one before, from 120 to 960.
    */
   public static final int[] SIZE_STEPS;
   /**
    * Its 64 entries hold each value from 0 to 63 exactly once, so it can reorder a 64-element
    * block without losing or repeating a position. It is set at its declaration, which runs before
    * the static block below.
    */
   public static final byte[] INTERLEAVE_ORDER = new byte[]{(byte)0, (byte)36, (byte)4, (byte)32, (byte)18, (byte)54, (byte)22, (byte)50, (byte)2, (byte)38, (byte)6, (byte)34, (byte)16, (byte)52, (byte)20, (byte)48, (byte)9, (byte)45, (byte)13, (byte)41, (byte)27, (byte)63, (byte)31, (byte)59, (byte)11, (byte)47, (byte)15, (byte)43, (byte)25, (byte)61, (byte)29, (byte)57, (byte)1, (byte)37, (byte)5, (byte)33, (byte)19, (byte)55, (byte)23, (byte)51, (byte)3, (byte)39, (byte)7, (byte)35, (byte)17, (byte)53, (byte)21, (byte)49, (byte)8, (byte)44, (byte)12, (byte)40, (byte)26, (byte)62, (byte)30, (byte)58, (byte)10, (byte)46, (byte)14, (byte)42, (byte)24, (byte)60, (byte)28, (byte)56};
   /**
    * Assigned in the static block; its 70 entries hold each value from 0 to 69 exactly once.
    */
   public static final byte[] SHUFFLE_ORDER;
   /**
    * Entries reach 255, outside the byte range, which is why they are held as short: a byte would
    * store 255 as -1 and need masking on every read.
    */
   public static final short[] SUBSTITUTION_BOX;

   static {
      byte[] tag = new byte[]{(byte)67, (byte)83, (byte)78, (byte)79, (byte)68, (byte)65, (byte)84, (byte)65};
      // Blank final fields have to be assigned exactly once in a static initializer, and this
      // block does so for the four tables not set at their declarations.
      PERCENT_STEPS = new int[]{0, 50, 75, 100};
      SIZE_STEPS = new int[]{120, 240, 480, 960};
      SHUFFLE_ORDER = new byte[]{(byte)52, (byte)51, (byte)61, (byte)16, (byte)9, (byte)25, (byte)21, (byte)27, (byte)45, (byte)54, (byte)42, (byte)11, (byte)63, (byte)49, (byte)26, (byte)36, (byte)44, (byte)67, (byte)50, (byte)40, (byte)20, (byte)8, (byte)22, (byte)64, (byte)37, (byte)39, (byte)5, (byte)34, (byte)33, (byte)2, (byte)0, (byte)18, (byte)66, (byte)13, (byte)4, (byte)47, (byte)35, (byte)10, (byte)15, (byte)7, (byte)53, (byte)46, (byte)43, (byte)23, (byte)30, (byte)62, (byte)32, (byte)6, (byte)28, (byte)60, (byte)1, (byte)38, (byte)41, (byte)68, (byte)17, (byte)56, (byte)59, (byte)57, (byte)12, (byte)14, (byte)29, (byte)3, (byte)69, (byte)24, (byte)48, (byte)55, (byte)31, (byte)65, (byte)58, (byte)19};
      SUBSTITUTION_BOX = new short[]{(short)34, (short)40, (short)214, (short)151, (short)108, (short)147, (short)73, (short)97, (short)130, (short)77, (short)163, (short)25, (short)3, (short)66, (short)74, (short)220, (short)177, (short)244, (short)101, (short)30, (short)204, (short)241, (short)31, (short)33, (short)37, (short)240, (short)203, (short)32, (short)53, (short)72, (short)176, (short)252, (short)161, (short)111, (short)120, (short)150, (short)81, (short)172, (short)213, (short)232, (short)109, (short)225, (short)122, (short)143, (short)187, (short)160, (short)136, (short)98, (short)141, (short)84, (short)224, (short)39, (short)0, (short)56, (short)88, (short)222, (short)78, (short)149, (short)243, (short)114, (short)221, (short)157, (short)71, (short)201, (short)181, (short)18, (short)134, (short)63, (short)102, (short)129, (short)76, (short)51, (short)153, (short)103, (short)92, (short)246, (short)96, (short)208, (short)145, (short)75, (short)16, (short)121, (short)55, (short)168, (short)198, (short)183, (short)13, (short)93, (short)189, (short)80, (short)127, (short)46, (short)47, (short)209, (short)125, (short)36, (short)139, (short)237, (short)14, (short)58, (short)239, (short)11, (short)57, (short)164, (short)117, (short)91, (short)128, (short)184, (short)185, (short)238, (short)165, (short)202, (short)154, (short)8, (short)138, (short)90, (short)113, (short)146, (short)52, (short)223, (short)105, (short)94, (short)43, (short)10, (short)54, (short)106, (short)86, (short)15, (short)167, (short)12, (short)48, (short)140, (short)133, (short)234, (short)253, (short)41, (short)235, (short)65, (short)229, (short)210, (short)17, (short)115, (short)155, (short)169, (short)158, (short)144, (short)242, (short)107, (short)99, (short)170, (short)211, (short)249, (short)195, (short)216, (short)95, (short)174, (short)193, (short)132, (short)248, (short)49, (short)226, (short)82, (short)23, (short)64, (short)236, (short)131, (short)142, (short)89, (short)231, (short)171, (short)1, (short)29, (short)227, (short)70, (short)228, (short)182, (short)62, (short)230, (short)254, (short)5, (short)60, (short)199, (short)83, (short)135, (short)35, (short)212, (short)38, (short)219, (short)197, (short)61, (short)118, (short)192, (short)124, (short)247, (short)191, (short)69, (short)123, (short)87, (short)42, (short)85, (short)28, (short)110, (short)100, (short)200, (short)206, (short)207, (short)186, (short)104, (short)162, (short)245, (short)233, (short)45, (short)148, (short)6, (short)24, (short)196, (short)68, (short)79, (short)166, (short)190, (short)215, (short)50, (short)255, (short)175, (short)218, (short)27, (short)7, (short)205, (short)126, (short)9, (short)217, (short)21, (short)116, (short)119, (short)26, (short)19, (short)152, (short)137, (short)59, (short)44, (short)173, (short)188, (short)179, (short)4, (short)156, (short)159, (short)178, (short)2, (short)67, (short)194, (short)112, (short)251, (short)180, (short)250, (short)22, (short)20};
   }
}
