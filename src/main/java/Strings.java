import java.io.DataInputStream;

/**
 * The strings of the chosen language. A table file holds a short count, then that many UTF
 * strings, string n being id n. "{0}", "{1}" and so on in a string stand for the arguments.
 */
public final class Strings
{
    private static String[] table = new String[0];
    
    public static void load(String path) throws Exception
    {
        DataInputStream dis = new DataInputStream(Strings.class.getResourceAsStream(path));
        String[] strings = new String[dis.readShort()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = dis.readUTF();
        }
        dis.close();
        table = strings;
    }
    
    public static String get(int id)
    {
        return table[id];
    }
    
    public static String get(int id, String[] args)
    {
        String text = table[id];
        for (int i = 0; i < args.length; i++)
        {
            String mark = "{" + i + "}";
            int at = text.indexOf(mark);
            if (at >= 0)
            {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }
}
