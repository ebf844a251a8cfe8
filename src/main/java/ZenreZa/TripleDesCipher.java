/*
 * Triple DES block transform that runs each block through three DES key schedules, encrypting for
 * modes 4 and 3 and decrypting for every other mode.
 */
package ZenreZa;

class TripleDesCipher extends BlockCipherTransform
{
	private int [] key1 = new int [32];
	private int [] key2 = new int [32];
	private int [] key3 = new int [32];

	
	TripleDesCipher (byte [] key, byte [] iv, int mode, int padding)
	{
		super (iv, 8, 8, mode, padding);
		
		DesKeySchedule.expand (key, 0, key1);
		DesKeySchedule.expand (key, 8, key2);

		// A 24-byte key gives three independent schedules; any other length reuses the first
		// schedule as the third.
		if (key.length == 24)
		{
			key3 = new int [32];

			DesKeySchedule.expand (key, 16, key3);
		}
		else
		{
			key3 = key1;
		}

		canEncrypt = true;
		canDecrypt = true;		
	}

	@Override
	protected void transformBlock ()
		throws Exception
	{
		if (mode == 4 || mode == 3)
		{
			TripleDes.encryptBlock (block,  key1,  key2,  key3);
		}
		else
		{
			TripleDes.decryptBlock (block,  key1,  key2,  key3);
		}
	}
	
}
