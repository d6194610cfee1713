// Stand-in for the program that the download server serves (welredor.Welredor in Welredor.jar):
// it prints what the launcher hands it and returns.
package welredor;

public class Welredor {
    public static void main(String[] args) {
        System.out.println("Welredor started with: " + String.join(" ", args));
        System.out.println("jnlp.nativebundle=" + System.getProperty("jnlp.nativebundle"));
        System.out.println("welredor.type=" + System.getProperty("welredor.type"));
    }
}
