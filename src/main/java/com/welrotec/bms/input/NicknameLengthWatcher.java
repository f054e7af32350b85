/*
 * Limits an EditText to a maximum length in which each character above 0x7F counts twice: when an
 * edit goes over the limit, onTextChanged shows a toast, cuts one character and puts the cursor
 * back where the cut was.
 */
package com.welrotec.bms.input;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import com.welrotec.bms.R;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;

/**
 * 
 * Description : 限制EditText输入最大文本长度
 *
 */
public class NicknameLengthWatcher implements TextWatcher {

	private int maxLength = 0;
	private EditText editText = null;
    private Context context = null;
	/**
	 * 限制最大文本输入长度
	 * @param len 最大长度 字母算一位，汉字两位
	 */
	public NicknameLengthWatcher(int len, EditText editText, Context context) {
        maxLength = len;
        this.editText = editText;
        this.context = context;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Editable editable = editText.getText();
		// The whole text is measured, not just the edit; e.g. "ab中文" counts 4 + 2 = 6, which is
		// over a limit of 5.
		if (StringUtil.getByteLength(editable.toString()) > maxLength) {

            ToastUtils.showShort(context, context.getString(R.string.str_authentication_info_label_nickname_length_prompt));

			int selEndIndex = Selection.getSelectionEnd(editable);
			String text = editable.toString();
			// 更新editText的文字: the character just typed, before the cursor; the last one without a cursor
			String newText = selEndIndex > 0 ? text.substring(0, selEndIndex - 1) + text.substring(selEndIndex)
					: text.substring(0, editable.length() - 1);// 截掉字符

			// setText fires this watcher again, so the nested call re-checks the shorter text and
			// trims again if it is still too long.
			editText.setText(newText);
			editable = editText.getText();

			// 设置新的光标所在位置, where the cut character was
			int newLen = editable.length();
			// E.g. "abcd" with the cursor at 4 and a limit of 3: 'd' is cut and the cursor goes to
			// 3; the clamps keep it within 0 and the new length.
			selEndIndex = Math.max(selEndIndex - 1, 0);

			if (selEndIndex > newLen) {
				selEndIndex = editable.length();
			}

			Selection.setSelection(editable, selEndIndex);

		}

	}

}
