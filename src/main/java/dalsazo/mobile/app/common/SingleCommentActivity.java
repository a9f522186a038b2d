package dalsazo.mobile.app.common;

import dalsazo.mobile.R;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Subclasses must implement onClick, which receives the clicks on the save button.
 */
public abstract class SingleCommentActivity extends MasterActivity implements View.OnClickListener
{

    protected static final String DEAFULT_COMMENT_HINT = "Escreva seu comentário aqui...";
    protected static final String DEFAULT_SAVE_BUTTON_TITLE = "Salvar Comentário";

    protected EditText comment;
    protected Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout is set after MasterActivity's setup, and the view lookups below only work
        // after this call.
        setContentView(R.layout.activity_single_comment);

        this.saveButton = (Button)findViewById(R.id.single_comment_save_button);
        this.comment = (EditText)findViewById(R.id.single_comment_text_area);

        this.saveButton.setOnClickListener(this);
        // These hooks are called inside onCreate, so overrides must not rely on fields that a
        // subclass sets after calling super.onCreate.
        this.saveButton.setText(this.getSaveButtonTitle());
        this.comment.setHint(this.getCommentHint());
    }

    /**
     *  Deve retornar a caixa de texto que terá o conteudo do comentario.
     */
    protected EditText getComment()
    {
        // Looks the view up on every call. It returns the same view held in the comment field.
        return (EditText)findViewById(R.id.single_comment_text_area);
    }

    /**
     *  Deve retornar o hint para o texto de comentario.
     */
    protected String getCommentHint()
    {
        return DEAFULT_COMMENT_HINT;
    }

    /**
     *  Deve retornar o texto para o botão de salvar um comentario.
     */
    protected String getSaveButtonTitle()
    {
        return DEFAULT_SAVE_BUTTON_TITLE;
    }
}
