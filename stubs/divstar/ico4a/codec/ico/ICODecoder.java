/*
 * Stand-in for the ico4a library, which no registry here serves: a small decoder of Windows .ico
 * files with the one member the app calls.
 */
package divstar.ico4a.codec.ico;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ICODecoder {

  /**
   * One bitmap per image in the icon's directory. Data that is not an icon throws IOException.
   */
  public static List<Bitmap> read(InputStream is) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for(int n; (n = is.read(chunk)) > 0; ) {
      bytes.write(chunk, 0, n);
    }
    ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    try {
      if(data.getShort(0) != 0 || data.getShort(2) != 1) {
        throw new IOException("not an icon");
      }
      List<Bitmap> images = new ArrayList<>();
      for(int i = 0; i < (data.getShort(4) & 0xffff); i++) {
        int size = data.getInt(6 + 16 * i + 8);
        int offset = data.getInt(6 + 16 * i + 12);
        images.add(decodeImage(data.array(), offset, size));
      }
      return images;
    } catch(IndexOutOfBoundsException | IllegalArgumentException ex) {
      throw new IOException("broken icon", ex);
    }
  }

  private static Bitmap decodeImage(byte[] array, int offset, int size) throws IOException {
    ByteBuffer image = ByteBuffer.wrap(array, offset, size).slice().order(ByteOrder.LITTLE_ENDIAN);
    if(image.getInt(0) == 0x474e5089) { // "\x89PNG"
      Bitmap png = BitmapFactory.decodeByteArray(array, offset, size);
      if(png == null) {
        throw new IOException("broken PNG image in icon");
      }
      return png;
    }
    // A BMP without its file header; its height counts the colour rows and the AND mask rows.
    int width = image.getInt(4);
    int height = image.getInt(8) / 2;
    int bits = image.getShort(14);
    if(bits != 1 && bits != 4 && bits != 8 && bits != 24 && bits != 32) {
      throw new IOException("unsupported bits per pixel: " + bits);
    }
    int palette = image.getInt(0); // the palette follows the header
    int colours = bits > 8 ? 0 : (image.getInt(32) != 0 ? image.getInt(32) : 1 << bits);
    int pixels = palette + 4 * colours;
    int stride = (width * bits + 31) / 32 * 4;
    int mask = pixels + stride * height;
    int maskStride = (width + 31) / 32 * 4;

    int[] argb = new int[width * height];
    boolean hasAlpha = false;
    for(int y = 0; y < height; y++) {
      int row = pixels + (height - 1 - y) * stride;
      for(int x = 0; x < width; x++) {
        int colour;
        if(bits == 32) {
          colour = image.getInt(row + 4 * x);
          hasAlpha |= (colour >>> 24) != 0;
        } else if(bits == 24) {
          int p = row + 3 * x;
          colour = (image.get(p + 2) & 0xff) << 16 | (image.get(p + 1) & 0xff) << 8 | image.get(p) & 0xff;
        } else {
          int bit = x * bits;
          int index = (image.get(row + bit / 8) & 0xff) >> (8 - bits - bit % 8) & ((1 << bits) - 1);
          colour = image.getInt(palette + 4 * index) & 0xffffff;
        }
        argb[y * width + x] = colour;
      }
    }
    if(!hasAlpha) {
      for(int y = 0; y < height; y++) {
        int row = mask + (height - 1 - y) * maskStride;
        for(int x = 0; x < width; x++) {
          boolean transparent = ((image.get(row + x / 8) >> (7 - x % 8)) & 1) != 0;
          argb[y * width + x] = transparent ? 0 : argb[y * width + x] | 0xff000000;
        }
      }
    }
    return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
  }
}
