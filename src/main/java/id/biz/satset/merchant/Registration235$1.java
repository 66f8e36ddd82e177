package id.biz.satset.merchant;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Business-type listener of the registration form: once SatSet Food is picked, the category
 * spinner gets its placeholder and the food categories.
 */
class Registration235$1 implements AdapterView.OnItemSelectedListener {
    final EditText name;
    final TextView categoryLabel;
    final TextView prepLabel;
    final Activity activity;
    final Spinner category;

    Registration235$1(EditText name, TextView categoryLabel, TextView prepLabel, Activity activity,
                      Spinner category) {
        this.name = name;
        this.categoryLabel = categoryLabel;
        this.prepLabel = prepLabel;
        this.activity = activity;
        this.category = category;
    }

    /** Position 0 is the type placeholder. The list is filled once and keeps its selection. */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0 || category.getAdapter() != null) return;
        String[] food = CategoryOptions127.choices(false, "");
        String[] items = new String[food.length + 1];
        items[0] = "Pilih kategori usaha";
        System.arraycopy(food, 0, items, 1, food.length);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category.setAdapter(adapter);
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {}
}
