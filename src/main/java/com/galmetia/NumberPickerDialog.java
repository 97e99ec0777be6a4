/*
 * Shows a dialog for editing the currency display format: the symbol, the side it sits on, and the
 * decimal and thousands separators. Each edit writes straight into the format object loaded from
 * preferences and redraws a preview of the amount 1000 formatted with it. Submit stores that
 * object back through CurrencyManager. Cancel only dismisses, so the edits are lost, and Reset
 * changes the fields without saving until Submit is pressed.
 */
package com.galmetia;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvaria.Logger;
import com.galmetia.managers.CurrencyManager;
import com.galmetia.utils.AppHelpers;

import java.math.BigDecimal;

@SuppressWarnings("FieldCanBeLocal")
public class NumberPickerDialog extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    //region Member Variables
    private final String tag = "NumberPickerDialog";
    /**
     * Loaded in onCreateDialog and changed in place by every listener; null before that.
     */
    private com.galmetia.model.Currency format;
    private Dialog dialog;
    private EditText currencySymbolInput;
    private TextView maxCharsLabel;
    private TextView previewLabel;
    //endregion

    //region Private Methods
    private void updatePreview() {
        try {
            // The same fixed sample of 1000 is formatted on every change, so only the format
            // settings differ between previews.
            BigDecimal valueToPreview = new BigDecimal(1000);
            String displayValue = CurrencyManager.formatAmount(getActivity(), valueToPreview, format);
            previewLabel.setText(displayValue);
        } catch (Exception e) {
            Logger.logException("NumberPickerDialog: in updatePreviewText", e);
        }
    }
    //endregion

    //region Override Methods
    @Override
    public void onCheckedChanged(RadioGroup group, int radioButtonId) {
        try {
            // Each radio id sets one field by index: side 0 left, 1 right; decimal 0 dot, 1 comma;
            // thousands 0 dot, 1 comma, 2 space. An id from none of the groups leaves the format
            // unchanged but still refreshes the preview.
            switch (radioButtonId) {
                case R.id.radioButtonLeftSide:
                    format.setSymbolSide(0);
                    break;
                case R.id.radioButtonRightSide:
                    format.setSymbolSide(1);
                    break;
                case R.id.radioButtonDecSepDot:
                    format.setDecimalSeparatorIndex(0);
                    break;
                case R.id.radioButtonDecSepComma:
                    format.setDecimalSeparatorIndex(1);
                    break;
                case R.id.radioButtonThousSepDot:
                    format.setThousandsSeparatorIndex(0);
                    break;
                case R.id.radioButtonThousSepComma:
                    format.setThousandsSeparatorIndex(1);
                    break;
                case R.id.radioButtonThousSepSpace:
                    format.setThousandsSeparatorIndex(2);
                    break;
            }
            this.updatePreview();
        } catch (Exception e) {
            Logger.logException("NumberPickerDialog: in onCheckedChanged", e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnSubmit:
                    // Only Submit persists the edited format; the dialog is then dismissed.
                    CurrencyManager.updateCurrencyInPrefs(getActivity(), format);
                    dialog.dismiss();
                    break;
                case R.id.btnCancel:
                    dialog.dismiss();
                    break;
                case R.id.btnReset:
                    // Setting the text fires the text watcher, and checking each default button
                    // fires onCheckedChanged, so the format object follows the reset without
                    // further calls. A button that is already checked fires nothing, but the
                    // format already holds its value.
                    currencySymbolInput.setText("\u20B9");
                    ((RadioButton)dialog.findViewById(R.id.radioButtonLeftSide)).setChecked(true);
                    ((RadioButton)dialog.findViewById(R.id.radioButtonDecSepDot)).setChecked(true);
                    ((RadioButton)dialog.findViewById(R.id.radioButtonThousSepComma)).setChecked(true);
                    this.updatePreview();
                    break;
            }
        } catch (Exception e) {
            Logger.logException("NumberPickerDialog: in onClick", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            this.dialog = new Dialog(getActivity());

            AppHelpers.setDialogAttributes(this.dialog);

            this.dialog.setContentView(R.layout.layout_currency_dialog);

            // These references come from the Dialog's own content, so they only exist after
            // setContentView.
            this.currencySymbolInput = this.dialog.findViewById(R.id.editTextCurrencySymbol);
            this.maxCharsLabel = this.dialog.findViewById(R.id.textViewCurrSymbolMaxChar);
            this.previewLabel = this.dialog.findViewById(R.id.textViewCurrPreview);

            this.dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
            this.dialog.findViewById(R.id.btnSubmit).setOnClickListener(this);
            this.dialog.findViewById(R.id.btnReset).setOnClickListener(this);

            RadioGroup symbolRadioGroup = this.dialog.findViewById(R.id.radioGroupSymbolSide);

            symbolRadioGroup.setOnCheckedChangeListener(this);

            RadioGroup decSepRadioGroup = this.dialog.findViewById(R.id.radioGroupDecimalSep);

            decSepRadioGroup.setOnCheckedChangeListener(this);

            RadioGroup thousSepRadioGroup = this.dialog.findViewById(R.id.radioGroupThousandSep);

            thousSepRadioGroup.setOnCheckedChangeListener(this);

            this.currencySymbolInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The typed text becomes the symbol as it is, and the label counts its
                    // characters against 3, so typing ab shows 2 / 3.
                    NumberPickerDialog.this.format.setSymbol(s.toString());
                    String currentLen = Integer.toString(currencySymbolInput.getText().length()) + " / 3";
                    NumberPickerDialog.this.maxCharsLabel.setText(currentLen);
                    NumberPickerDialog.this.updatePreview();
                }
            });

            // The format must be loaded before the setText and setChecked calls below, because
            // those calls fire the listeners attached above, which write into it.
            this.format = CurrencyManager.getCurrencySettingsFromPrefs(getActivity());

            // This setText runs the watcher, so the length label and the preview are filled in
            // when the dialog opens.
            this.currencySymbolInput.setText(this.format.getSymbol());

            // A value outside the listed cases leaves every button in its group unchecked.
            switch (this.format.getSymbolSide()) {
                case 0:
                    RadioButton radioButtonLeftSide = this.dialog.findViewById(R.id.radioButtonLeftSide);
                    radioButtonLeftSide.setChecked(true);
                    break;
                case 1:
                    RadioButton radioButtonRightSide = this.dialog.findViewById(R.id.radioButtonRightSide);
                    radioButtonRightSide.setChecked(true);
                    break;
            }

            switch (this.format.getDecimalSeparatorIndex()) {
                case 0:
                    RadioButton radioButtonDecSepDot = this.dialog.findViewById(R.id.radioButtonDecSepDot);
                    radioButtonDecSepDot.setChecked(true);
                    break;
                case 1:
                    RadioButton radioButtonDecSepComma = this.dialog.findViewById(R.id.radioButtonDecSepComma);
                    radioButtonDecSepComma.setChecked(true);
                    break;
            }

            switch (this.format.getThousandsSeparatorIndex()) {
                case 0:
                    RadioButton radioButtonThousSepDot = this.dialog.findViewById(R.id.radioButtonThousSepDot);
                    radioButtonThousSepDot.setChecked(true);
                    break;
                case 1:
                    RadioButton radioButtonThousSepComma = this.dialog.findViewById(R.id.radioButtonThousSepComma);
                    radioButtonThousSepComma.setChecked(true);
                    break;
                case 2:
                    RadioButton radioButtonThousSepSpace = this.dialog.findViewById(R.id.radioButtonThousSepSpace);
                    radioButtonThousSepSpace.setChecked(true);
                    break;
            }

            // A final refresh so the preview reflects the loaded format even if no listener ran
            // during setup.
            this.updatePreview();

            return this.dialog;
        } catch (Exception e) {
            Logger.logException("NumberPickerDialog: in onCreateDialog", e);
        }

        // Reached only when setup threw; the exception has already been logged.
        return null;
    }

    //endregion
}
