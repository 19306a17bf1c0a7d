/*
 * Tracks whether registered text fields match their regular expressions and whether registered
 * combo boxes have moved off index 0, marking any failing component with a red border. Text fields
 * are rechecked on each key release and combo boxes on each action event, and each check stores
 * its latest result in a map. isValidFields rechecks every component and returns true only when
 * all of them pass.
 */
package com.ibm.sel.guardium.tools.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class GuiComponentsValidator {

    private Map<JTextField, Boolean> textFieldsBoolMap = new HashMap<>();
    private Map<JComboBox<String>, Boolean> comboBoxs = new HashMap<>();
    private Map<JTextField, String> textFieldsRegexMap = new HashMap<>();
    /**
     * Border of the most recently added text field; validateTextField restores this border on any
     * field that passes.
     */
    private Border textFieldDefaultBorder;

    public void addTextField(JTextField textField, String regex) {
        textFieldDefaultBorder = textField.getBorder();
        textFieldsBoolMap.put(textField, true);
        addKeyListeners(textField, regex);
        textFieldsRegexMap.put(textField, regex);
    }

    public void addCombobox(JComboBox<String> comboBox) {
        comboBoxs.put(comboBox, true);
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateComboboxs(comboBox);
            }
        });
    }

    /**
     * Validation runs on key release, after the typed character is already in the text.
     */
    private void addKeyListeners(JTextField textField, String regex) {
        textField.addKeyListener(new KeyListener() {
            @Override public void keyTyped(KeyEvent e) {
            }

            @Override public void keyReleased(KeyEvent e) {
                validateTextField(textField, regex);
            }

            @Override public void keyPressed(KeyEvent e) {
            }
        });
    }

    /**
     * matches requires the whole text to match the regex.
     */
    private void validateTextField(JTextField textField, String regex) {
        if (!textField.getText().matches(regex)) {
            textField.setBorder(new LineBorder(Color.RED));
            textFieldsBoolMap.put(textField, false);
        } else {
            textField.setBorder(textFieldDefaultBorder);
            textFieldsBoolMap.put(textField, true);
        }
    }

    /**
     * Index 0 counts as no choice; typed text that is not in the list gives index -1, and that
     * passes.
     */
    private void validateComboboxs(JComboBox<String> comboBox) {
        if (comboBox.getSelectedIndex() == 0) {
            comboBox.setBorder(new LineBorder(Color.RED));
            comboBoxs.put(comboBox, false);
        } else {
            comboBox.setBorder(UIManager.getLookAndFeel().getDefaults().getBorder("ComboBox.border"));
            comboBoxs.put(comboBox, true);
        }
    }

    /**
     * Rechecks everything first so that fields never typed in, such as prefilled or empty ones,
     * are also judged; the result is true only when every stored flag is true.
     */
    public boolean isValidFields() {
        for (Map.Entry<JTextField, String> entry : textFieldsRegexMap.entrySet())
            validateTextField(entry.getKey(), entry.getValue());

        for (JComboBox<String> comboBox : comboBoxs.keySet())
            validateComboboxs(comboBox);

        boolean isValid = true;

        for (boolean b : textFieldsBoolMap.values())
            isValid &= b;

        for (boolean b : comboBoxs.values())
            isValid &= b;

        return isValid;
    }
}
