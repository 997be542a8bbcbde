package melnelio.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Login panel that ComandoSAT.registrarCodigo shows. The password field must stay the first child,
 * since registrarCodigo reads it with getComponent(0).
 */
public class JanelaLogar extends JPanel {

    public JanelaLogar() {
        JPasswordField campoCodigo = new JPasswordField(20);
        add(campoCodigo);
        add(new JLabel("Código de ativação do SAT"));
    }
}
