/*
 * Reads nested arrays from a DataInputStream in one fixed format: each level reads an int count,
 * then that many items of the level below, down to big-endian ints or shorts. Also converts an int
 * to and from four big-endian bytes. Callers must read levels in the same order the data was
 * written.
 */
import java.io.DataInputStream;

/**
 * 数据流读取工具
 *
 */
public final class StreamReader {

    // 读取整形一维数组
    public static final int[] readIntArray(DataInputStream is) throws Exception{
		// A zero count returns an empty array; a negative one throws NegativeArraySizeException.
		int[] array = new int[is.readInt()];
		for(int i = 0; i < array.length; i++) {
		    array[i] = is.readInt();
		}
		return array;
	}

	// 读取整形二维数组
	public static final int[][] readIntMatrix(DataInputStream is) throws Exception{
		// Each row carries its own count, so rows may differ in length.
		int[][] matrix = new int[is.readInt()][];
		for(int i = 0; i < matrix.length; i++) {
		    matrix[i] = readIntArray(is);
		}
		return matrix;
	}

	// 读取短整形一维数组
	public static final short[] readShortArray(DataInputStream is) throws Exception{
		int n = is.readInt();
		short[] array = new short[n];
		for(int i = 0; i < array.length; i++) {
		    array[i] = is.readShort();
		}
		return array;
	}

	// 读取短整形二维数组
	public static final short[][] readShortMatrix(DataInputStream is) throws Exception{
		int n = is.readInt();
		short[][] matrix = new short[n][];
		for(int i = 0; i < matrix.length; i++) {
		    matrix[i] = readShortArray(is);
		}
		return matrix;
	}

	// 读取短整形三维数组
	public static final short[][][] readShortCube(DataInputStream is) throws Exception{
		int n = is.readInt();
		short[][][] cube = new short[n][][];
		for(int i = 0; i < cube.length; i++) {
		    cube[i] = readShortMatrix(is);
		}
		return cube;
	}

	// 读取短整形四维数组
	public static final short[][][][] readShortTensor(DataInputStream is) throws Exception{
		int n = is.readInt();
		short[][][][] tensor = new short[n][][][];
		for(int i = 0; i < tensor.length; i++) {
		    tensor[i] = readShortCube(is);
		}
		return tensor;
	}

    // big-endian
    public static final int bytesToInt(byte[] bytes) {
        // Masking with 0xFF stops sign extension: {0, 0, 1, 0x2C} gives 300, and only the first
        // four bytes are read.
        int addr = (bytes[0] & 0xFF) << 24;
        addr |= (bytes[1] & 0xFF) << 16;
        addr |= (bytes[2] & 0xFF) << 8;
        addr |= bytes[3] & 0xFF;
        return addr;
    }

	public static final byte[] intToBytes(int value) {
		byte[] src = new byte[4];
		// Casting keeps the low eight bits, so -1 gives four 0xFF bytes.
		src[0] = (byte) ((value >> 24) & 0xFF);
		src[1] = (byte) ((value >> 16) & 0xFF);
		src[2] = (byte) ((value >> 8) & 0xFF);
		src[3] = (byte) (value & 0xFF);
		return src;
	}

}
