/*
 * Shows a list of InputTypes entries as form rows in a RecyclerView, choosing one of six row
 * layouts by each entry's type code. getItemViewType returns the entry's getType(), and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder fills the row and
 * attaches a listener that writes what the user enters back into that entry's input value. The
 * list passed in is kept by reference and changed in place, so whoever built it reads the user's
 * answers from it after editing. The adapter never adds or removes entries.
 */
package nl.bridatec.admin.adapters;

import static nl.bridatec.admin.helpers.Constants.AO_INPUT_EMAIL;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_INT;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_NAME;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_PWD;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_SELECT;
import static nl.bridatec.admin.helpers.Constants.AO_INPUT_TEXT;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.bridatec.admin.R;
import nl.bridatec.admin.classes.InputTypes;

public class AoInputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Shared with the caller by reference. Binding and the row listeners write each entry's input
     * value into these objects.
     */
    private final List<InputTypes> inputList;

    /**
     * The context is used only to inflate rows and to build spinner adapters.
     */
    public AoInputAdapter(Context context, List<InputTypes> inputList) {
        this.context = context;
        this.inputList = inputList;
    }

    /**
     * Name row. Typing is capped at 50 characters by a LengthFilter, and setFilters replaces any
     * filters the layout had set on the field.
     */
    static class AoInputNameViewHolder extends RecyclerView.ViewHolder {
        TextView input_name;

        AoInputNameViewHolder(View itemView) {
            super(itemView);
            input_name= itemView.findViewById(R.id.ao_input_name);

            // set max length input
            int maxLength = 50;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            input_name.setFilters(fArray);
        }
    }

    /**
     * Email row, the only text row that allows up to 100 characters.
     */
    static class AoInputEmailViewHolder extends RecyclerView.ViewHolder {
        TextView input_email;

        AoInputEmailViewHolder(View itemView) {
            super(itemView);
            input_email = itemView.findViewById(R.id.ao_input_email);

            // set max length input
            int maxLength = 100;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            input_email.setFilters(fArray);
        }
    }

    /**
     * Free-text row, capped at 50 characters.
     */
    static class AoInputTextViewHolder extends RecyclerView.ViewHolder {
        TextView input_text;

        AoInputTextViewHolder(View itemView) {
            super(itemView);
            input_text = itemView.findViewById(R.id.ao_input_text);

            // set max length input
            int maxLength = 50;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            input_text.setFilters(fArray);
        }
    }

    /**
     * Number row, also capped at 50 characters. The filter limits only the length; it does not
     * check that the text is a number.
     */
    static class AoInputIntViewHolder extends RecyclerView.ViewHolder {
        TextView input_int;

        AoInputIntViewHolder(View itemView) {
            super(itemView);
            input_int = itemView.findViewById(R.id.ao_input_int);

            // set max length input
            int maxLength = 50;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            input_int.setFilters(fArray);
        }
    }

    /**
     * Password row, capped at 50 characters like most text rows.
     */
    static class AoInputPwdViewHolder extends RecyclerView.ViewHolder {
        TextView input_pwd;

        AoInputPwdViewHolder(View itemView) {
            super(itemView);
            input_pwd = itemView.findViewById(R.id.ao_input_pwd);

            // set max length input
            int maxLength = 50;
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            input_pwd.setFilters(fArray);
        }
    }

    /**
     * Select row with a label and a spinner. It sets no length filter because the choice comes
     * from a fixed list of options.
     */
    static class AoInputSelectViewHolder extends RecyclerView.ViewHolder {
        TextView input_select_label;
        AppCompatSpinner input_select;

        AoInputSelectViewHolder(View itemView) {
            super(itemView);
            input_select_label = itemView.findViewById(R.id.ao_input_select_label);
            input_select = itemView.findViewById(R.id.ao_input_select);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // viewType is the value getItemViewType returned, that is, the entry's getType(). It must
        // be one of the AO_INPUT codes; no holder is built for any other value.
        switch (viewType) {
            case AO_INPUT_NAME:
                viewHolder = new AoInputNameViewHolder(layoutInflater.inflate(R.layout.input_name_row, parent, false));
                break;
            case AO_INPUT_EMAIL:
                viewHolder = new AoInputEmailViewHolder(layoutInflater.inflate(R.layout.input_email_row, parent, false));
                break;
            case AO_INPUT_PWD:
                viewHolder = new AoInputPwdViewHolder(layoutInflater.inflate(R.layout.input_pwd_row, parent, false));
                break;
            case AO_INPUT_TEXT:
                viewHolder = new AoInputTextViewHolder(layoutInflater.inflate(R.layout.input_text_row, parent, false));
                break;
            case AO_INPUT_INT:
                viewHolder = new AoInputIntViewHolder(layoutInflater.inflate(R.layout.input_int_row, parent, false));
                break;
            case AO_INPUT_SELECT:
                viewHolder = new AoInputSelectViewHolder(layoutInflater.inflate(R.layout.input_select_row, parent, false));
                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The holder's view type is the type code of the entry it was created for. Each cast below
        // therefore matches the holder class that onCreateViewHolder built for that code.
        switch (holder.getItemViewType()) {
            case AO_INPUT_NAME:
                // Name
                final AoInputNameViewHolder vhName = (AoInputNameViewHolder) holder;
                // Name, email and password rows show the entry's typed text, and each edit is
                // stored at the position the row is bound to now, also when the view is reused.
                vhName.input_name.setText(inputList.get(position).getInputValue());
                // The watcher copies the field's whole current text into the entry after each
                // change, not just the changed part.
                vhName.input_name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        inputList.get(vhName.getAdapterPosition()).setInputValue(vhName.input_name.getText().toString());
                    }
                });
                break;
            case AO_INPUT_EMAIL:
                // Email
                final AoInputEmailViewHolder vhEmail = (AoInputEmailViewHolder) holder;
                // Same flow as the name row, with the email field's own entry.
                vhEmail.input_email.setText(inputList.get(position).getInputValue());
                vhEmail.input_email.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        inputList.get(vhEmail.getAdapterPosition()).setInputValue(vhEmail.input_email.getText().toString());
                    }
                });
                break;
            case AO_INPUT_TEXT:
                // Text
                final AoInputTextViewHolder vhText = (AoInputTextViewHolder) holder;
                // An empty value shows the field name as a hint; otherwise the stored value is
                // shown for editing. Text typed for the entry is shown in place of either.
                if (inputList.get(position).getValue().isEmpty()) {
                    // For example, with an empty value and the name "City", the field shows the
                    // hint "City" and whatever was typed so far.
                    vhText.input_text.setHint(inputList.get(position).getName());
                    vhText.input_text.setText(inputList.get(position).getInputValue());
                } else {
                    // For example, with the value "10" and nothing typed, the field shows "10".
                    // After the user types "12", a rebind shows "12".
                    vhText.input_text.setText(inputList.get(position).getInputValue().isEmpty() ? inputList.get(position).getValue() : inputList.get(position).getInputValue());
                }
                vhText.input_text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        inputList.get(vhText.getAdapterPosition()).setInputValue(vhText.input_text.getText().toString());
                    }
                });
                break;
            case AO_INPUT_INT:
                // Int
                final AoInputIntViewHolder vhInt = (AoInputIntViewHolder) holder;
                // The number row follows the same hint-or-value rule as the text row.
                if (inputList.get(position).getValue().isEmpty()) {
                    vhInt.input_int.setHint(inputList.get(position).getName());
                    vhInt.input_int.setText(inputList.get(position).getInputValue());
                } else {
                    vhInt.input_int.setText(inputList.get(position).getInputValue().isEmpty() ? inputList.get(position).getValue() : inputList.get(position).getInputValue());
                }
                vhInt.input_int.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        inputList.get(vhInt.getAdapterPosition()).setInputValue(vhInt.input_int.getText().toString());
                    }
                });
                break;
            case AO_INPUT_SELECT:
                // Select
                final AoInputSelectViewHolder vhSelect = (AoInputSelectViewHolder) holder;

                // The options come from the entry's value as a comma-separated list. For example,
                // "S,M,L" gives three options, and an empty value gives one empty option.
                String[] spinnerArray = inputList.get(position).getValue().split(",");
                vhSelect.input_select_label.setText(inputList.get(position).getName());
                // The first option is stored while the entry holds no choice yet, so an entry the
                // user never touches still holds a choice, e.g. "S". A rebound row shows the choice.
                if (inputList.get(position).getInputValue().isEmpty()) inputList.get(position).setInputValue(spinnerArray[0]);

                List<String> spinnerList = new ArrayList<>(Arrays.asList(spinnerArray));
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                vhSelect.input_select.setAdapter(dataAdapter);
                // indexOf selects the first option equal to the stored choice, so with duplicate
                // options the earliest one is selected.
                vhSelect.input_select.setSelection(spinnerList.indexOf(inputList.get(position).getInputValue()));
                // This listener writes to the position captured when the row was bound. The text
                // rows instead look up getAdapterPosition() when the edit happens.
                vhSelect.input_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            inputList.get(position).setInputValue(adapterView.getItemAtPosition(i).toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                break;
            case AO_INPUT_PWD:
                // Pwd
                final AoInputPwdViewHolder vhPwd = (AoInputPwdViewHolder) holder;
                // The password row sets the name as a hint and shows only the text typed for it.
                vhPwd.input_pwd.setHint(inputList.get(position).getName());
                vhPwd.input_pwd.setText(inputList.get(position).getInputValue());
                vhPwd.input_pwd.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        inputList.get(vhPwd.getAdapterPosition()).setInputValue(vhPwd.input_pwd.getText().toString());
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Each entry gets exactly one row.
     */
    @Override
    public int getItemCount() {
        return inputList.size();
    }

    /**
     * The entry's type code also serves as the RecyclerView view type, so only rows of the same
     * kind share recycled holders.
     */
    @Override
    public int getItemViewType(int position) {
        return inputList.get(position).getType();
    }
}
