/*
 * Builds the mail-domain settings panel: a table of domains sorted by a chosen field, with an
 * editor hidden beneath it. setData asks the server for the list with action "Domain" and the
 * chosen sort key. newItem and editItem fill the one shared Editor and show it, and stopEdit
 * either saves it with "DomainUpdate" or hides it. The editor's currentId tells the server which
 * domain is being saved, and "-1" is used for a new one. The constructor sets the table header
 * first, then jbInit builds the layout and the editor.
 */
package ru.seltevo.bgbilling.modules.email.client;

import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.email.common.bean.Domain;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.common.xml.JAXBUtils;

/**
 * Окно управления доменами.
 *
 */
public class DomainServiceConfig extends ServiceConfigTabbedPanel
{
	/**
	 * Панель управление таблицей с почтовыми доменами
	 */
	private BGTable table = new BGTable();
	/**
	 * Holds the sort row, the table and the editor row; jbInit assigns it before the editor task
	 * runs, since that task adds to it.
	 */
	private JPanel mainPanel = null;
	
	/**
	 * One instance is reused for new and existing domains, and the outer class reads and writes
	 * its fields directly. Name and position sit in the top row, the comment spans both columns
	 * below them, and the configuration pane fills a third column.
	 */
	private class Editor extends JPanel
	{
		
		private BGTextField name = new BGTextField();
		private BGTextArea comment = new BGTextArea();
		private ConfigEditorPane params = new ConfigEditorPane();
		private BGTextField pos = new BGTextField();
		private BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		
		/**
		 * Sent as "id" with DomainUpdate; newItem sets "-1" and editItem sets the selected row's
		 * ID.
		 */
		protected String currentId;
		
		/**
		 * Панель редактирования конфигурационной строки
		 */
		public Editor()
		{
			super( new GridBagLayout() );
			
			try
			{
				this.setBorder(new BGTitleBorder(" Редактор "));
				
				JPanel panel = new JPanel(new GridLayout());
				panel.add( name );
				panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Домен "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
				// Weights 0.8 and 0.2 give the name field most of the top row's width, leaving the
				// rest to the position.
				this.add(panel, new GridBagConstraints(0, 0, 1, 1, 0.8, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				panel = new JPanel(new GridLayout());
				panel.add( pos );
				panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Позиция "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
				this.add(panel, new GridBagConstraints(1, 0, 1, 1, 0.2, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				panel = new JPanel(new GridLayout());
				panel.add( new JScrollPane( comment ) );
				panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Комментарий "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
				panel.setMinimumSize(new Dimension(100, 100));
				panel.setPreferredSize(new Dimension(100, 100));
				this.add(panel, new GridBagConstraints(0, 1, 2, 1, 0.5, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				panel = new JPanel(new GridLayout());
				panel.add( new JScrollPane( params ) );
				panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Конфигурация "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
				panel.setMinimumSize(new Dimension(100, 100));
				panel.setPreferredSize(new Dimension(100, 100));
				// gridx 2 with gridheight 2 puts the configuration pane to the right of both the
				// top row and the comment.
				this.add(panel, new GridBagConstraints(2, 0, 1, 2, 0.5, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				// gridwidth 3 spans all three columns, and gridheight 0 is
				// GridBagConstraints.REMAINDER, so the buttons close the grid.
				this.add(okCancel, new GridBagConstraints(0, 2, 3, 0, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
				
				okCancel.addActionListener( new ActionListener()
				{
					@Override
					public void actionPerformed( ActionEvent e )
					{
						// Only the "ok" command saves; any other command, such as cancel, just
						// hides the editor.
						stopEdit( e.getActionCommand().equals( "ok" ) );
					}
				} );
				
			} catch( Exception e )
			{
				// A failure is only printed, so the editor may be left partly built.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ссылка на окно редактирования конфигурационной строки 
	 */
	private Future<Editor> editor = null;
	
	/**
	 * Shared by newItem, editItem and stopEdit, so all three work on the same Editor.
	 */
	private Editor getEditor()
	{
		try
		{
			// The build task has already run in jbInit, so this does not wait. If the build threw,
			// the trace is printed and null is returned.
			return editor.get();
		} catch( InterruptedException e )
		{
			e.printStackTrace();
		} catch( ExecutionException e )
		{
			e.printStackTrace();
		}
		// Reached only when get throws; callers use the returned value directly.
		return null; 
	}
	
	
	/**
	 * Комбо-бокс выбора параметра сортировки таблицы 
	 */
	private BGUComboBox<KeyValue<String, String>> orderBy =
			new BGUComboBox<KeyValue<String, String>>( KeyValue.class, String.class, String.class );
	
	/**
	 * Конструктор окна управления доменами.
	 */
	public DomainServiceConfig()
	{
		try
		{
			// The header comes from the module document entry "email_domain" and is set before
			// jbInit places the table in its scroll pane.
			table.setHeader( rb_name, moduleDoc, "email_domain" );

			jbInit();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	private void jbInit()
	{
		this.setLayout(new GridBagLayout());
		
		List<KeyValue<String, String>> items = new ArrayList<KeyValue<String, String>>();
		items.add( new KeyValue<String, String>( "pos", "Позиция" ) );
		items.add( new KeyValue<String, String>( "name", "Домен" ) );
		items.add( new KeyValue<String, String>( "id", "Идентификатор" ) );
		orderBy.setData( items );
		orderBy.addItemListener( new ItemListener()
		{
			@Override
			public void itemStateChanged( ItemEvent e )
			{
				// A change of selection also fires DESELECTED for the old item, so this check
				// makes the list reload once per change.
				if ( e.getStateChange() == ItemEvent.SELECTED )
					setData();
			}
		} );
		
		mainPanel = new JPanel( new GridBagLayout() );
		mainPanel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Домены "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));

		mainPanel.add( new JLabel( "Сортировка:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
		mainPanel.add( orderBy, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
		mainPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// Row 1 spans all three columns and gets all the extra height, so the table grows with the
		// window.
		mainPanel.add( new JScrollPane(table), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add( mainPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
		
		
		// The editor panel is built by a task run here, on the thread that builds this panel, and
		// getEditor takes it. mainPanel has to exist before this run, because the task adds the
		// hidden editor to it as row 2, below the table.
		FutureTask<Editor> task = new FutureTask<Editor>( new Callable<Editor>()
		{
			@Override
			public Editor call() throws Exception
			{
				// Starts hidden and is shown only by newItem or editItem.
				Editor editor = new Editor();
				editor.setVisible( false );
				// Row 2 uses HORIZONTAL fill and weighty 0, so the editor takes only its own
				// height and the table keeps the rest.
				mainPanel.add( editor, new GridBagConstraints( 0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
				return editor;
			}
		} );
		// Runs at once on this thread, so editor.get later returns without waiting.
		task.run();
		editor = task;
		
		table.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// A double click opens the clicked row in the editor, the same as editItem.
				if( e.getClickCount() == 2 )
					 editItem();
			}
		});
	}
	
	/**
	 * Метод получает данные таблицы по указанной сортировке
	 */
	public void setData()
	{
		Request req = new Request();
		req.setModule( module );
		req.setModuleId( mid );
		req.setAction("Domain");
		// getSelectedItem returns Object, hence the cast; picking "Домен" sends orderBy "name".
		req.setAttribute("orderBy", ((KeyValue<String, String>)orderBy.getSelectedItem()).getKey() );

		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( doc ) )
		{
			// The result element is matched by namespace URI and local name, so its prefix in the
			// response does not matter.
			table.updateData( XMLUtils.selectElement(doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']"));
		}
	}
	
	@Override
	public void newItem()
	{
		Editor editor = getEditor();
		// "-1" tells DomainUpdate to treat this as a new domain; the position defaults to "1".
		editor.currentId = "-1";
		editor.name.setText( "" );
		editor.comment.setText( "" );
		editor.params.setText( "" );
		editor.pos.setText( "1" );
		editor.setVisible( true );
	}
	
	@Override
	public void editItem()
	{
		// The ID column of the selected row is both the DomainGet key and the currentId used when
		// saving.
		String id = table.getRowId( table.getSelectedRow(), "ID" );
		Request req = new Request();
		req.setModule( module );
		req.setModuleId( mid );
		req.setAction("DomainGet");
		req.setAttribute("id", id );

		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( doc ) )
		{	
			// The response's /data/domain element is mapped to a Domain bean; its numeric pos is
			// turned back into text for the field.
			Domain domain = JAXBUtils.unmarshal(doc, "/data/domain", Domain.class);
			
			Editor editor = getEditor();
			editor.currentId = id;
			editor.name.setText( domain.getName() );
			editor.comment.setText( domain.getComment() );
			editor.params.setText( domain.getParams() );
			editor.pos.setText( String.valueOf(domain.getPos())  );
			editor.setVisible( true );
		}
	}

	@Override
	public void deleteItem()
	{
		// Anything but Yes, including closing the dialog, cancels the delete.
		if ( JOptionPane.showConfirmDialog( this, "Вы действительно хотите удалить домен?", "Удаление", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
			return;
		
		String id = table.getRowId( table.getSelectedRow(), "ID" );
		Request req = new Request();
		req.setModule( module );
		req.setModuleId( mid );
		req.setAction("DomainDelete");
		req.setAttribute("id", id );
		
		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( doc ) )
		{
			// The editor is hidden because it may still show the deleted domain, and then the list
			// reloads.
			stopEdit( false );
			setData();
		}
	}
	
	private void stopEdit( boolean save )
	{
		if ( save ) 
		{
			Editor editor = getEditor();
			
			// -1 is the default passed to parseInt, so that result blocks the save with an error
			// dialog and leaves the editor open.
			int pos = Utils.parseInt( editor.pos.getText(), -1 );
			if( pos == -1 )
			{
				JOptionPane.showMessageDialog( this,
						"Позиция не является цифрой!",
						"Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}
			
			Request req = new Request();
			req.setModule( module );
			req.setModuleId( mid );
			req.setAction("DomainUpdate");
			req.setAttribute("id", editor.currentId );
			req.setAttribute("name", editor.name.getText() );
			req.setAttribute("comment", editor.comment.getText() );
			req.setAttribute("params", editor.params.getText() );
			// The position is sent as the typed text, not the parsed int, once the check has
			// passed.
			req.setAttribute("pos", editor.pos.getText() );
			
			Document doc = getDocument( req );
			if( ClientUtils.checkStatus( doc ) )
			{
				// On a failed status the editor stays open with the user's input, so it can be
				// fixed and saved again.
				editor.setVisible( false );
				setData();
			}
		}
		else
		{
			// Cancel only hides the editor; its fields are overwritten by the next newItem or
			// editItem.
			getEditor().setVisible( false );
		}
	}
}
