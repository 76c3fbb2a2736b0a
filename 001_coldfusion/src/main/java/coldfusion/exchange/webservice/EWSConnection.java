/*
 * Connects the ExchangeConnection contract to the Exchange Web Services Java library. Most public
 * operations turn the caller's appointment, contact, message, task, folder or conversation objects
 * into calls on one shared ExchangeService, and EWSUtils converts the fields in both directions.
 * The constructor sets only the endpoint and proxy. login then sets the credentials and, when the
 * login account differs from the target mailbox, resolves a delegate mailbox that every later
 * well-known folder lookup targets. Reads either bind a comma-separated id list in one batch or
 * search with 100-item pages when maxRows is -1, then bind each hit again with a fuller property
 * set. Create paths write the new server id back into the caller's object, and library failures
 * are rethrown as EWSException with resource-bundle messages.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeAbstractObject;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.log.CFLogs;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import microsoft.exchange.webservices.data.AffectedTaskOccurrence;
import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.AppointmentSchema;
import microsoft.exchange.webservices.data.Attachment;
import microsoft.exchange.webservices.data.AttachmentCollection;
import microsoft.exchange.webservices.data.AttendeeInfo;
import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.BodyType;
import microsoft.exchange.webservices.data.CalendarView;
import microsoft.exchange.webservices.data.ComparisonMode;
import microsoft.exchange.webservices.data.ConflictResolutionMode;
import microsoft.exchange.webservices.data.Contact;
import microsoft.exchange.webservices.data.ContactSchema;
import microsoft.exchange.webservices.data.ContainmentMode;
import microsoft.exchange.webservices.data.Conversation;
import microsoft.exchange.webservices.data.ConversationIndexedItemView;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.EmailAddressCollection;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.EmailMessageSchema;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.FileAttachment;
import microsoft.exchange.webservices.data.FindFoldersResults;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderSchema;
import microsoft.exchange.webservices.data.FolderView;
import microsoft.exchange.webservices.data.GetItemResponse;
import microsoft.exchange.webservices.data.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.ItemSchema;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.Mailbox;
import microsoft.exchange.webservices.data.MapiPropertyType;
import microsoft.exchange.webservices.data.MeetingMessage;
import microsoft.exchange.webservices.data.MeetingMessageSchema;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.MessageDisposition;
import microsoft.exchange.webservices.data.NameResolution;
import microsoft.exchange.webservices.data.NameResolutionCollection;
import microsoft.exchange.webservices.data.OutParam;
import microsoft.exchange.webservices.data.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.SendCancellationsMode;
import microsoft.exchange.webservices.data.SendInvitationsMode;
import microsoft.exchange.webservices.data.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.ServiceError;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.ServiceResponse;
import microsoft.exchange.webservices.data.ServiceResponseCollection;
import microsoft.exchange.webservices.data.ServiceResult;
import microsoft.exchange.webservices.data.Task;
import microsoft.exchange.webservices.data.TaskSchema;
import microsoft.exchange.webservices.data.TimeWindow;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WebProxy;
import microsoft.exchange.webservices.data.WellKnownFolderName;

/**
 * Each instance owns one ExchangeService client, and the delegate mailbox chosen at login applies
 * to every request made through this connection.
 */
public class EWSConnection extends ExchangeConnection {
	/**
	 * Display name compared case-insensitively by getFolderId(String, String), so that a path is
	 * walked from the search-folders root instead of the message-folder root.
	 */
	private static final String SEARCH_FOLDERS = "Search Folders";
	/**
	 * Name of the private response field that createItem reads by reflection. If the response's
	 * runtime class declares no field of this name, getDeclaredField throws NoSuchFieldException.
	 */
	private static final String ITEM_FIELD_NAME = "item";
	/**
	 * Library client shared by every request of this connection. The constructor sets its URL and
	 * proxy, login sets its credentials and logoff clears them.
	 */
	private ExchangeService service;
	/**
	 * Becomes true only when the constructor got past URL parsing, and becomes false after
	 * closeConnection.
	 */
	private boolean isOpen;
	/**
	 * Stays null unless login resolved a different target mailbox. While it is set, well-known
	 * folders such as Inbox, Calendar, Contacts and Tasks are addressed in that mailbox instead of
	 * the login account's own.
	 */
	private Mailbox delegateMailbox;

	/**
	 * Boolean extended property, identified by the property-set GUID and id given here. It is
	 * requested together with the schema fields in appointmentPropSet and in the local appointment
	 * sets of modifyAppointments and getAppointmentOccurences.
	 */
	private static final ExtendedPropertyDefinition isRecurringProperty =
											new ExtendedPropertyDefinition(UUID.fromString("00062002-0000-0000-C000-000000000046"), 0x8223,
																		MapiPropertyType.Boolean);
	/**
	 * Long property, identified by a tag. The private getSubFolders requests it on its own and
	 * parses it into each folder's size.
	 */
	private static final ExtendedPropertyDefinition folderSizeProperty =
											new ExtendedPropertyDefinition(0xE08, MapiPropertyType.Long);
	
	/**
	 * Binary property, identified by a tag, added to the first-class properties when getContacts
	 * loads contacts.
	 */
	private static final ExtendedPropertyDefinition htmlBodyDescription = 	new ExtendedPropertyDefinition(0x1013, MapiPropertyType.Binary); 

	/**
	 * Id plus attachment collection only. It is used where attachments are read or removed, so
	 * those binds do not ask for the item's other fields.
	 */
	private static final PropertySet attachMentPropSet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] {
		ItemSchema.Attachments
	});
	/**
	 * Appointment fields loaded before EWSUtils.createCFAppointment converts an appointment in
	 * getAppointments and getMessageMeetingInfo, and before modifyAppointment copies new values
	 * onto one.
	 */
	private static final PropertySet appointmentPropSet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] {
		AppointmentSchema.Organizer,
		AppointmentSchema.Body,
		AppointmentSchema.RequiredAttendees,
		AppointmentSchema.OptionalAttendees,
		AppointmentSchema.Subject,
		AppointmentSchema.Location,
		AppointmentSchema.Resources,
		AppointmentSchema.Start,
		AppointmentSchema.End,
		AppointmentSchema.DateTimeReceived,
		AppointmentSchema.Duration,
		AppointmentSchema.Importance,
		AppointmentSchema.Sensitivity,
		AppointmentSchema.HasAttachments,
		AppointmentSchema.AppointmentType,
		AppointmentSchema.IsAllDayEvent,
		AppointmentSchema.LastModifiedTime,
		AppointmentSchema.IsFromMe,
		AppointmentSchema.ReminderMinutesBeforeStart,
		AppointmentSchema.Categories,
		AppointmentSchema.DateTimeReceived,
		isRecurringProperty
	});
	/**
	 * Message fields including the attachment collection, loaded by both modifyMessage overloads.
	 * getMessages builds its own local set instead, which leaves out ItemSchema.Attachments.
	 */
	private static final PropertySet messagePropSet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] {
		EmailMessageSchema.From,
		EmailMessageSchema.DateTimeReceived,
		EmailMessageSchema.DateTimeSent,
		EmailMessageSchema.ToRecipients,
		EmailMessageSchema.CcRecipients,
		EmailMessageSchema.BccRecipients,
		EmailMessageSchema.Subject,
		EmailMessageSchema.Body,
		EmailMessageSchema.Importance,
		EmailMessageSchema.Sensitivity,
		EmailMessageSchema.IsRead,
		EmailMessageSchema.HasAttachments,
		ItemSchema.Attachments,
		MeetingMessageSchema.AssociatedAppointmentId,
		MeetingMessageSchema.ResponseType,
		EmailMessageSchema.UniqueBody
	});
	/**
	 * String property, identified by a tag, that getMessages adds only when the filter asks for
	 * headers. Being public, it can also be referenced outside this class.
	 */
	public static final ExtendedPropertyDefinition internetHeadersProperty = new ExtendedPropertyDefinition(0x7D, MapiPropertyType.String);

	/**
	 * Sends no request, so a wrong host or bad credentials show up only in login. A proxy is
	 * configured only when a host is given and the port is not -1, and the host is trimmed first.
	 * A malformed URL string is reported using the exchange host from loginInfo, not the URL
	 * itself.
	 */
	public EWSConnection(ExchangeLoginInfo loginInfo)
			throws EWSException {
		super(loginInfo);
		this.service = new ExchangeService();
		try {
			URI url = new URI(loginInfo.getExchangeUrl());
			this.service.setUrl(url);
			if ((null != loginInfo.getProxyHost()) && (-1 != loginInfo.getProxyPort())) {
				WebProxy webProxy = new WebProxy(loginInfo.getProxyHost().trim(), loginInfo.getProxyPort());
				this.service.setWebProxy(webProxy);
			}

			this.isOpen = true;
		} catch (URISyntaxException e) {
			throw new EWSException(RB.getString(this, "EWSConnection.InvalidExchangeHost",
						loginInfo.getExchangeHost()), e);
		}
	}

	public void addContactAttachments(String uid, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
	}

	public void addMessageAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable {
	}

	public void addTaskAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable {
	}

	/**
	 * Changes only the flag. The service and its credentials stay as they are; logoff is what
	 * clears the credentials.
	 */
	@Override
	public void closeConnection() {
		this.isOpen = false;
	}

	/**
	 * Builds the library appointment from apt and saves it in the target mailbox's Calendar.
	 * createItem then writes the new id back into apt. The disposition is SaveOnly in both
	 * branches; sendNotification only switches invitations between SendOnlyToAll and SendToNone.
	 * Any failure, including an EWSOperationException from createItem, is rethrown as
	 * errorCreatingAppointments with the original exception as cause.
	 */
	public void createAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable {
		try {
			List<Item> appointments = new ArrayList<Item>();
			Appointment appointmentItem = EWSUtils.createServerAppointment(this.service, apt);

			appointments.add(appointmentItem);
			if (sendNotification) {
				createItem(apt, appointments, getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar,this.delegateMailbox),
							MessageDisposition.SaveOnly, SendInvitationsMode.SendOnlyToAll);
			} else {
				createItem(apt, appointments, getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar,this.delegateMailbox),
							MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingAppointments"), e);
		}
	}

	/**
	 * With a mailbox, the well-known folder is addressed in that mailbox; with null, in the login
	 * account's own. Callers pass delegateMailbox, so delegate routing is decided in one place.
	 */
	private FolderId getFolderIdForWellKnownFolderName(WellKnownFolderName wellKnownFolder, Mailbox mailbox) {
		FolderId folderId;
		if(null != mailbox) {
			folderId = new FolderId(wellKnownFolder, mailbox);
		} else {
			folderId = new FolderId(wellKnownFolder);
		}
		return folderId;
	}

	/**
	 * Creation has to come first, because apt gets its id only from createItem. The item is then
	 * bound again by that id, the files are added in memory, and update sends them. Failures in
	 * the bind, attachment or update steps propagate as thrown. When either array is null, no file
	 * is added but update still runs.
	 */
	public void createAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents,
			boolean sendNotification)
			throws Throwable {
		createAppointment(apt, sendNotification);
		Item item = Item.bind(this.service, new ItemId(apt.getId()));
		addItemAttachments(item, attachedFileNames, attachedFileContents);
		item.update(ConflictResolutionMode.AutoResolve);
	}

	/**
	 * Saves the converted contact in the Contacts folder of the target mailbox, with no
	 * invitations; createItem sets the contact's id.
	 */
	public void createContact(ExchangeContact contact) throws Throwable {
		try {
			List<Item> contacts = new ArrayList<Item>();
			Contact contactItem = EWSUtils.createServerContact(this.service, contact);
			contacts.add(contactItem);
			createItem(contact, contacts, getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts,this.delegateMailbox),
						MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingContact"), e);
		}
	}

	/**
	 * Same create-bind-attach-update sequence as the appointment variant. The contact's id comes
	 * from createContact, so the order cannot be swapped.
	 */
	public void createContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		createContact(ct);
		Item item = Item.bind(this.service, new ItemId(ct.getId()));
		addItemAttachments(item, attachedFileNames, attachedFileContents);
		item.update(ConflictResolutionMode.AutoResolve);
	}

	/**
	 * Adds files only to the in-memory attachment collection of item; nothing reaches the server
	 * until the caller calls update. If either array is null, nothing happens. The arrays must
	 * have equal lengths, and every content must be a byte array. Example: names {a.txt, b.pdf}
	 * with a single content fail the count check. Any exception inside, including both checks, is
	 * rethrown under errorAddingAttachments.
	 */
	private void addItemAttachments(Item item, String[] attachedFileNames, Object[] attachedFileContents) {
		if ((null != attachedFileNames) && (null != attachedFileContents)) {
			try {
				if (attachedFileNames.length != attachedFileContents.length) {
					throw new EWSException(RB.getString(this, "EWSConnection.attachmentCountMismatch",
								new Object[] { Integer.valueOf(attachedFileNames.length), Integer.valueOf(attachedFileContents.length) }));
				}

				for (int i = 0; i < attachedFileNames.length; ++i) {
					// Only raw byte arrays are accepted. Any other content object, such as a
					// stream or a string, takes the invalid-type branch, and files added before it
					// stay in the item's collection.
					if ((attachedFileContents[i] instanceof byte[])) {
						FileAttachment attachment = item.getAttachments().addFileAttachment(attachedFileNames[i],
																			(byte[]) attachedFileContents[i]);
						// The content type is guessed from the file name alone. When no type is
						// guessed, the attachment keeps whatever content type the library assigns
						// by default.
						String mimeType = MimeTypeUtils.guessMimeType(attachedFileNames[i]);
						if (null != mimeType) {
							attachment.setContentType(mimeType);
						}
					} else {
						throw new EWSException(RB.getString(this, "EWSConnection.attachmentInvalidType",
																new Object[] { attachedFileNames[i], attachedFileContents[i] }));
					}
				}
			} catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorAddingAttachments"));
			}
		}
	}

	@Override
	public void createMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents)
			throws Throwable {
		try {
			if (null == msg.getFolder()) {
				// Because of this default, a message with no folder id is placed by searching for
				// a folder displayed as Inbox under the message root, not through the well-known
				// Inbox of getFolderId.
				msg.setFolder("Inbox");
			}

			Collection<Item> items = new ArrayList<Item>();
			EmailMessage message = EWSUtils.createServerMessage(service, msg);

			items.add(message);
			FolderId parentFolder = getFolderId(msg);
			createItem(msg, items, parentFolder, MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
			Item item = Item.bind(this.service, new ItemId(msg.getId()));
			addItemAttachments(item, attachedFileNames, attachedFileContents);
			item.update(ConflictResolutionMode.AutoResolve);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingMessage"), e);
		}
	}

	/**
	 * Sends items in one createItems call into parentFolderId and copies the created item's unique
	 * id into exchangeObject. Only response 0 is examined, both for errors and for the id, so
	 * every caller passes exactly one item. An Error result throws EWSOperationException with that
	 * response's code, message and details. A Warning is logged and processing goes on.
	 */
	private void createItem(ExchangeAbstractObject exchangeObject, Collection<Item> items, FolderId parentFolderId,
			MessageDisposition messageDisposition, SendInvitationsMode sendInvitationsMode)
			throws Exception, EWSOperationException, NoSuchFieldException, IllegalAccessException, ServiceLocalException {
		ServiceResponseCollection<ServiceResponse> responses = this.service.createItems(items, parentFolderId, messageDisposition,
																					sendInvitationsMode);
		ServiceResult overallResult = responses.getOverallResult();
		if (overallResult == ServiceResult.Error) {
			ServiceResponse response = responses.getResponseAtIndex(0);
			String errorMessage = response.getErrorMessage();
			ServiceError errorCode = response.getErrorCode();
			Map<String, String> errorDetails = response.getErrorDetails();
			throw new EWSOperationException(errorCode, errorMessage, errorDetails);
		}

		if (overallResult == ServiceResult.Warning) {
			CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
		}

		// The created item is only reachable through a private field of the response
		ServiceResponse response = responses.getResponseAtIndex(0);
		// getDeclaredField searches only the response's own runtime class, not its superclasses,
		// so the field has to be declared there.
		Field field = response.getClass().getDeclaredField(ITEM_FIELD_NAME);
		// Without this call, reading the private field below would throw IllegalAccessException.
		field.setAccessible(true);
		Item responseItem = (Item) field.get(response);
		ItemId itemId = responseItem.getId();

		exchangeObject.setId(itemId.getUniqueId());
	}

	/**
	 * Unlike the other converters, EWSUtils.createServerTask also receives this connection. The
	 * task is saved in the Tasks folder of the target mailbox.
	 */
	public void createTask(ExchangeTask task) throws Throwable {
		try {
			Collection<Item> items = new ArrayList<Item>();
			Task newTask = EWSUtils.createServerTask(this, service, task);

			items.add(newTask);
			createItem(task, items, getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks,this.delegateMailbox),
						MessageDisposition.SaveOnly, SendInvitationsMode.SendToNone);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingTask"), e);
		}
	}

	/**
	 * The whole sequence, bind and attachments included, sits inside one try, so any failure
	 * reports errorCreatingTask with the inner exception as cause. An EWSException coming from
	 * createTask is therefore wrapped a second time.
	 */
	public void createTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents)
			throws Throwable {
		try {
			createTask(task);
			Item item = Item.bind(this.service, new ItemId(task.getId()));
			addItemAttachments(item, attachedFileNames, attachedFileContents);
			item.update(ConflictResolutionMode.AutoResolve);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingTask"), e);
		}
	}

	public void deleteAppointment(String href) throws Throwable {
	}

	/**
	 * Loads only the attachment collection, then deleteItemAttachments removes the named files and
	 * saves. A null fileNames removes every attachment.
	 */
	public void deleteAppointmentAttachments(String uid, String[] fileNames) throws Throwable {
		try {
			Appointment apt = Appointment.bind(this.service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, apt);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentFromAppointments"), e);
		}
	}

	/**
	 * Binds all uids in one batch with ids only. When the batch result is Error,
	 * checkResponseResult fails the whole call before anything is deleted. Each bound appointment
	 * is then hard-deleted in a request of its own, sending cancellations to all attendees when
	 * notify is true and to none otherwise. A failure partway leaves the earlier appointments
	 * already deleted.
	 */
	public void deleteAppointments(String[] uids, boolean notify, String message) throws Throwable {
		try {
			List<ItemId> itemIDs = new ArrayList<ItemId>();
			for (String uid : uids) {
				itemIDs.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> responses = this.service.bindToItems(itemIDs, PropertySet.IdOnly);
			checkResponseResult(responses);
			if ((responses.getOverallResult() == ServiceResult.Success) || (responses.getOverallResult() == ServiceResult.Warning)) {
				for (GetItemResponse getItemResponse : responses) {
					// The cast assumes every uid names an appointment. Any other item type throws
					// ClassCastException, which is wrapped as errorDeletingAppointments.
					Appointment appoinment = (Appointment) getItemResponse.getItem();
					if (null != appoinment) {
						if (notify) {
							appoinment.delete(DeleteMode.HardDelete, SendCancellationsMode.SendOnlyToAll);
						} else {
							appoinment.delete(DeleteMode.HardDelete, SendCancellationsMode.SendToNone);
						}
					} else {
						// A response without an item under a non-error batch result is only
						// logged, and that uid is skipped.
						CFLogs.APPLICATION_LOG.warn(getItemResponse.getErrorMessage());
					}
				}
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAppointments"), e);
		}
	}

	/**
	 * Same flow as deleteAppointmentAttachments, but for a contact, with contact-specific error
	 * text.
	 */
	public void deleteContactAttachments(String uid, String[] fileNames) throws Throwable {
		try {
			Contact contact = Contact.bind(this.service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, contact);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentsFromContact"), e);
		}
	}

	/**
	 * Matches attachment names exactly and case-sensitively, through List.contains. Every
	 * attachment whose name is listed is removed, so two files sharing a listed name both go. A
	 * null fileNames removes all attachments. Matches are collected first and removed in a second
	 * loop, so the collection is never changed while its iterator is open. The single update at
	 * the end sends all removals, so item must have been bound with its attachments.
	 */
	private void deleteItemAttachments(String[] fileNames, Item item)
			throws Exception {
		List<String> attachmentNameList = new ArrayList<String>();
		if (null != fileNames) {
			attachmentNameList = Arrays.asList(fileNames);
		}
		AttachmentCollection attachments = item.getAttachments();
		Iterator<Attachment> iterator = attachments.iterator();
		List<Attachment> attachmentsToBeRemoved = new ArrayList<Attachment>();

		while (iterator.hasNext()) {
			Attachment attachment = iterator.next();
			if (null != fileNames) {
				if (attachmentNameList.contains(attachment.getName())) {
					attachmentsToBeRemoved.add(attachment);
				}
			} else
				attachmentsToBeRemoved.add(attachment);
		}

		for (Attachment attachment : attachmentsToBeRemoved) {
			attachments.remove(attachment);
		}
		item.update(ConflictResolutionMode.AutoResolve);
	}

	public void deleteContacts(String[] uids) throws Throwable {
		try {
			deleteItems(uids);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingContacts"), e);
		}
	}

	/**
	 * Deletes every uid in a single request: hard delete, no cancellations, and all occurrences
	 * for recurring tasks. On Error, the exception carries the code, message and details of
	 * response 0. A Warning is logged from that same response.
	 */
	private void deleteItems(String[] uids) throws Exception, EWSOperationException {
		List<ItemId> items = new ArrayList<ItemId>();
		for (String uid : uids) {
			items.add(new ItemId(uid));
		}
		ServiceResponseCollection<ServiceResponse> responses = this.service.deleteItems(items, DeleteMode.HardDelete,
																				SendCancellationsMode.SendToNone,
																				AffectedTaskOccurrence.AllOccurrences);
		ServiceResult overallResult = responses.getOverallResult();
		if (overallResult == ServiceResult.Error) {
			ServiceResponse response = responses.getResponseAtIndex(0);
			String errorMessage = response.getErrorMessage();
			ServiceError errorCode = response.getErrorCode();
			Map<String, String> errorDetails = response.getErrorDetails();

			throw new EWSOperationException(errorCode, errorMessage, errorDetails);
		}

		if (overallResult == ServiceResult.Warning)
			CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
	}

	/**
	 * Loads only the message's attachment collection and removes the named files; a null fileNames
	 * removes them all.
	 */
	public void deleteMessageAttachments(String uid, String[] fileNames) throws Throwable {
		try {
			EmailMessage message = EmailMessage.bind(this.service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, message);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentsFromMessage"), e);
		}
	}

	/**
	 * Goes straight to the two-argument form, which finds the message by uid.
	 */
	public void deleteMessageAttachments(String uid, String[] fileNames, String messageFolder) throws Throwable {
		deleteMessageAttachments(uid, fileNames);
	}

	public void deleteMessages(String[] uids) throws Throwable {
		try {
			deleteItems(uids);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingMessages"), e);
		}
	}

	/**
	 * Goes straight to deleteMessages(String[]), which deletes by uid through deleteItems.
	 */
	@Override
	public void deleteMessages(String[] uids, String messageFolder) throws Throwable {
		deleteMessages(uids);
	}

	public void deleteTaskAttachments(String uid, String[] fileNames) throws Throwable {
		try {
			Task task = Task.bind(this.service, new ItemId(uid), attachMentPropSet);
			deleteItemAttachments(fileNames, task);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingAttachmentsFromTask"), e);
		}
	}

	/**
	 * Makes the same single hard-delete request as deleteItems, covering all occurrences of
	 * recurring tasks, but reports failures as errorDeletingTasks.
	 */
	public void deleteTasks(String[] uids) throws Throwable {
		try {
			List<ItemId> items = new ArrayList<ItemId>();
			for (String uid : uids) {
				items.add(new ItemId(uid));
			}
			ServiceResponseCollection<ServiceResponse> responses = this.service.deleteItems(items, DeleteMode.HardDelete,
																					SendCancellationsMode.SendToNone,
																					AffectedTaskOccurrence.AllOccurrences);
			ServiceResult overallResult = responses.getOverallResult();
			if (overallResult == ServiceResult.Error) {
				ServiceResponse response = responses.getResponseAtIndex(0);
				String errorMessage = response.getErrorMessage();
				ServiceError errorCode = response.getErrorCode();
				Map<String, String> errorDetails = response.getErrorDetails();

				throw new EWSOperationException(errorCode, errorMessage, errorDetails);
			}

			if (overallResult == ServiceResult.Warning)
				CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingTasks"), e);
		}
	}

	/**
	 * A null uid returns null rather than an empty list. Otherwise only the attachment collection
	 * is bound, and getAttachments then loads each file attachment's content in a request of its
	 * own.
	 */
	public ArrayList getAppointmentAttachments(String uid, boolean getContent) throws Throwable {
		try {
			if (uid == null) {
				return null;
			}
			Appointment appointment = Appointment.bind(this.service, new ItemId(uid), new PropertySet(BasePropertySet.IdOnly,
																			new PropertyDefinitionBase[] {
																				AppointmentSchema.Attachments
																			}));
			ArrayList<ExchangeAttachment> result = new ArrayList<ExchangeAttachment>();
			getAttachments(appointment, result);
			return result;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromAppointment"), e);
		}
	}

	/**
	 * Has two modes. When the filter carries uids, they are split on commas and bound in one batch
	 * with appointmentPropSet. Otherwise the Calendar of the target mailbox is searched, and each
	 * hit is bound again with that set before conversion. The pieces are not trimmed, so "id1,
	 * id2" passes " id2", leading space included, as an id.
	 */
	public ArrayList getAppointments(AppointmentFilterInfo filter) throws Throwable {
		try {
			ArrayList<ExchangeAppointment> appointments = new ArrayList<ExchangeAppointment>();
			String id = filter.getUids();
			if (null != id) {
				List<ItemId> itemIds = new ArrayList<ItemId>();
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = this.service.bindToItems(itemIds, appointmentPropSet);
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					Appointment appointment = (Appointment) getItemResponse.getItem();
					appointments.add(EWSUtils.createCFAppointment(appointment));
				}
			} else {
				// A collection with no conditions selects the unfiltered findItems overload, in
				// both the paged and the limited branch below.
				SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);

				// maxRows -1 means all matches, fetched in pages of 100. Example: with 230
				// matches, the pages return 100, 100 and 30 items, the offset moves to 100, 200
				// and 230, and the loop ends because 30 is below the page size. With exactly 200
				// matches, a third page comes back empty before the loop ends.
				if (filter.getMaxRows() == -1) {
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults<Item> results;
					do {
						ItemView itemView = new ItemView(defaultPageSize, offset);
						// Search pages ask for ids only, because each hit is bound again with
						// appointmentPropSet below, one request per appointment.
						itemView.setPropertySet(PropertySet.IdOnly);
						if (0 == searchFilter.getCount()) {
							results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar,this.delegateMailbox),
										itemView);
						} else {
							results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar,this.delegateMailbox),
										searchFilter, itemView);
						}
						Iterator<Item> iterator = results.iterator();
						while (iterator.hasNext()) {
							Appointment appointment = (Appointment) iterator.next();
							appointments.add(EWSUtils.createCFAppointment(Appointment.bind(this.service, appointment.getId(),
																				appointmentPropSet)));
						}
						offset += results.getItems().size();
					} while (results.getItems().size() == defaultPageSize);
				} else {
					FindItemsResults<Item> results;
					// The limited mode reads a single page of at most maxRows items from offset 0,
					// using the view's default properties, and requests no further pages.
					ItemView itemView = new ItemView(filter.getMaxRows());
					if (0 == searchFilter.getCount()) {
						results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar,this.delegateMailbox),
									itemView);
					} else {
						results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar,this.delegateMailbox),
									searchFilter, itemView);
					}
					Iterator<Item> iterator = results.iterator();
					while (iterator.hasNext()) {
						Appointment appointment = (Appointment) iterator.next();
						appointments.add(EWSUtils.createCFAppointment(Appointment.bind(this.service, appointment.getId(),
																			appointmentPropSet)));
					}
				}
			}
			return appointments;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAppointments"), e);
		}
	}

	/**
	 * A null uid returns null. Otherwise only the contact's attachment collection is bound and
	 * handed to getAttachments.
	 */
	public ArrayList getContactAttachments(String uid, boolean getContent) throws Throwable {
		try {
			if (uid == null) {
				return null;
			}
			Contact contact = Contact.bind(this.service, new ItemId(uid), new PropertySet(BasePropertySet.IdOnly,
																	new PropertyDefinitionBase[] {
																		ContactSchema.Attachments
																	}));
			ArrayList<ExchangeAttachment> result = new ArrayList<ExchangeAttachment>();
			getAttachments(contact, result);
			return result;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromContact"), e);
		}
	}

	/**
	 * Loads contacts with all first-class properties plus the binary extended property, with
	 * bodies requested as plain text. Comma-separated ids are bound in one batch. Otherwise the
	 * target mailbox's Contacts folder is searched and each hit is bound again with the same
	 * property set.
	 */
	public ArrayList getContacts(ContactFilterInfo filter) throws Throwable {
		try {
			ArrayList<ExchangeContact> contacts = new ArrayList<ExchangeContact>();
			String id = filter.getId();
			PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties,new PropertyDefinitionBase[] {htmlBodyDescription});
			propertySet.setRequestedBodyType(BodyType.Text);
			if (null != id) {
				List<ItemId> itemIds = new ArrayList<ItemId>();
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = this.service.bindToItems(itemIds, propertySet);
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					Contact contact = (Contact) getItemResponse.getItem();
					contacts.add(EWSUtils.createCFContact(contact));
				}
			} else {
				SearchFilter.SearchFilterCollection searchFilter = (SearchFilter.SearchFilterCollection) EWSUtils.createSearchFilter(filter);
				// In this loop the offset stays 0; the page size grows to the total count instead.
				// Example: with 250 contacts, the first pass fetches 100 and learns the total is
				// 250. The loop repeats with page size 250, discards the 100 contacts already
				// converted, fetches all 250 from offset 0, and stops because the total no longer
				// exceeds the page size. With 80 contacts a single pass is enough.
				if (filter.getMaxRows() == -1) {
					int defaultPageSize = 100;
					int newdefaultPageSize = 100;
					int offset = 0;
					FindItemsResults<Item> results;
					do {
						if (defaultPageSize < newdefaultPageSize) {
							defaultPageSize = newdefaultPageSize;
							contacts = new ArrayList<ExchangeContact>();
						}
						ItemView itemView = new ItemView(defaultPageSize, offset);
						if (0 == searchFilter.getCount()) {
							results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts,this.delegateMailbox),
										itemView);
						} else {
							results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts,this.delegateMailbox),
										searchFilter, itemView);
						}
						Iterator<Item> iterator = results.iterator();
						while (iterator.hasNext()) {
							Contact contact = (Contact) iterator.next();
							contacts.add(EWSUtils.createCFContact(Contact.bind(this.service, contact.getId(), propertySet)));
						}
						// getTotalCount is the number of all matches, not the size of this page,
						// and it drives the resize at the top of the loop.
						newdefaultPageSize = results.getTotalCount();
					} while (defaultPageSize < newdefaultPageSize);
				} else {
					FindItemsResults<Item> results;
					ItemView itemView = new ItemView(filter.getMaxRows());
					if (0 == searchFilter.getCount()) {
						results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts,this.delegateMailbox),
									itemView);
					} else {
						results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Contacts,this.delegateMailbox),
									searchFilter, itemView);
					}
					Iterator<Item> iterator = results.iterator();
					while (iterator.hasNext()) {
						Contact contact = (Contact) iterator.next();
						contacts.add(EWSUtils.createCFContact(Contact.bind(this.service, contact.getId(), propertySet)));
					}
				}
			}
			return contacts;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingContacts"), e);
		}
	}

	/**
	 * On an Error batch result, collects the code and message of every response that came back
	 * without an item and throws a single EWSOperationException. Its code and details are those of
	 * the last such response. Example: with the second and third of three ids missing, the message
	 * is the second code, a space and its message, followed directly by the third code, a space
	 * and its message. A Warning is logged from response 0 and the caller goes on; Success does
	 * nothing.
	 */
	private void checkResponseResult(ServiceResponseCollection<GetItemResponse> responses) {
		ServiceResult overallResult = responses.getOverallResult();
		ServiceError errorCode = null;
		Map<String, String> errorDetails = null;

		if (overallResult == ServiceResult.Error) {
			StringBuilder errorMessage = new StringBuilder();
			for (GetItemResponse response : responses) {
				if (null == response.getItem()) {
					errorMessage.append(response.getErrorCode());
					errorMessage.append(" ");
					errorMessage.append(response.getErrorMessage());
					errorCode = response.getErrorCode();
					errorDetails = response.getErrorDetails();
				}
			}

			throw new EWSOperationException(errorCode, errorMessage.toString(), errorDetails);
		}

		if (overallResult == ServiceResult.Warning)
			CFLogs.APPLICATION_LOG.warn(responses.getResponseAtIndex(0).getErrorMessage());
	}

	/**
	 * A null uid returns null. Otherwise the message is bound with attachMentPropSet, and its file
	 * attachments are loaded and converted.
	 */
	public ArrayList getMessageAttachments(String uid, boolean getContent) throws Throwable {
		try {
			if (uid == null) {
				return null;
			}
			EmailMessage message = EmailMessage.bind(this.service, new ItemId(uid), attachMentPropSet);
			ArrayList<ExchangeAttachment> result = new ArrayList<ExchangeAttachment>();
			getAttachments(message, result);
			return result;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromMessage"), e);
		}
	}

	/**
	 * Appends one ExchangeAttachment per file attachment of item; attachments of any other kind
	 * are skipped. load fetches each file's content from the server, so n file attachments cost n
	 * more requests. The size is the content length in bytes and, like the stream, stays unset
	 * when no content comes back. Name and MIME type are copied only when present.
	 */
	private void getAttachments(Item item, ArrayList<ExchangeAttachment> result)
			throws Exception {
		AttachmentCollection attachments = item.getAttachments();
		for (Attachment attachment : attachments) {
			if ((attachment instanceof FileAttachment)) {
				FileAttachment fileAttachment = (FileAttachment) attachment;
				fileAttachment.load();
				ExchangeAttachment exchangeAttachment = new ExchangeAttachment();

				byte[] content = fileAttachment.getContent();
				if (null != content) {
					exchangeAttachment.setFileContent(new ByteArrayInputStream(content));
					exchangeAttachment.setFileSize(content.length);
				}

				String name = fileAttachment.getName();
				if (null != name) {
					exchangeAttachment.setFileName(name);
				}

				String contentType = fileAttachment.getContentType();
				if (null != contentType) {
					exchangeAttachment.setMimeType(contentType);
				}

				result.add(exchangeAttachment);
			}
		}
	}

	/**
	 * Goes to the two-argument form, which finds the message by uid.
	 */
	public ArrayList getMessageAttachments(String uid, boolean getContent, String messageFolder) throws Throwable {
		return getMessageAttachments(uid, getContent);
	}

	@Override
	public ArrayList getMessageMeetingInfo(String meetingUID, String mailUID) throws Throwable {
		try {
			ArrayList<ExchangeMailMeeting> messages = new ArrayList<ExchangeMailMeeting>();
			if (null != mailUID) {
				EmailMessage emailMessage = EmailMessage.bind(this.service, new ItemId(mailUID));
				if (!(emailMessage instanceof MeetingMessage)) {
					throw new EWSException(RB.getString(this, "EWSConnection.mailNotAMeetingMessage", mailUID));
				}
				MeetingMessage meetingMessage = (MeetingMessage) emailMessage;
				OutParam<Object> outParam = new OutParam<Object>();
				// tryGetProperty reports through its return value whether the message carries the
				// associated appointment id, and places that id in outParam.
				boolean gotValue = meetingMessage.tryGetProperty(MeetingMessageSchema.AssociatedAppointmentId, outParam);
				if (gotValue) {
					ItemId associatedCalendarUID = (ItemId) outParam.getParam();
					// The ids are compared as exact strings. The appointment is then bound by
					// meetingUID with appointmentPropSet and converted by EWSUtils.
					if (associatedCalendarUID.getUniqueId().equals(meetingUID)) {
						Appointment associatedAppointment = Appointment.bind(this.service, new ItemId(meetingUID), appointmentPropSet);
						messages.add(EWSUtils.createCFExchangeMailMeeting(associatedAppointment));
					} else {
						throw new EWSException(RB.getString(this, "EWSConnection.mailNotAssociatedWithMeetingUID", meetingUID));
					}
				}
			} else {
				// The Inbox scan pages by 100, using the same stop rule as getAppointments: it
				// ends when a page returns fewer than 100 items.
				int defaultPageSize = 100;
				int offset = 0;
				FindItemsResults<Item> results;
				do {
					ItemView itemView = new ItemView(defaultPageSize, offset);
					results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Inbox,this.delegateMailbox), itemView);
					Iterator<Item> iterator = results.iterator();
					while (iterator.hasNext()) {
						// Every Inbox item costs a full bind, including messages that turn out not
						// to be meeting messages and are then ignored.
						EmailMessage emailMessage = EmailMessage.bind(this.service, iterator.next().getId());
						if ((emailMessage instanceof MeetingMessage)) {
							MeetingMessage meetingMessage = (MeetingMessage) emailMessage;
							OutParam<Object> outParam = new OutParam<Object>();
							boolean gotValue = meetingMessage.tryGetProperty(MeetingMessageSchema.AssociatedAppointmentId, outParam);
							if (gotValue) {
								ItemId associatedCalendarUID = (ItemId) outParam.getParam();
								if (associatedCalendarUID.getUniqueId().equals(meetingUID)) {
									Appointment associatedAppointment = Appointment.bind(this.service, new ItemId(meetingUID),
																						appointmentPropSet);
									messages.add(EWSUtils.createCFExchangeMailMeeting(associatedAppointment));
								}
							}
						}
					}
					offset += results.getItems().size();
				} while (results.getItems().size() == defaultPageSize);
			}
			return messages;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingMeetingMessages"), e);
		}
	}

	@Override
	public ArrayList getMessages(MessageFilterInfo filter) throws Throwable {
		 PropertySet messagePropSet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] {
                 EmailMessageSchema.From,
                 EmailMessageSchema.DateTimeReceived,
                 EmailMessageSchema.DateTimeSent,
                 EmailMessageSchema.ToRecipients,
                 EmailMessageSchema.CcRecipients,
                 EmailMessageSchema.BccRecipients,
                 EmailMessageSchema.Subject,
                 EmailMessageSchema.Body,
                 EmailMessageSchema.Importance,
                 EmailMessageSchema.Sensitivity,
                 EmailMessageSchema.IsRead,
                 EmailMessageSchema.HasAttachments,
                 MeetingMessageSchema.AssociatedAppointmentId,
                 MeetingMessageSchema.ResponseType,
                 EmailMessageSchema.UniqueBody });
		try {
			ArrayList<ExchangeMessage> messages = new ArrayList<ExchangeMessage>();
			String id = filter.getId();
			
			// The header property is requested only when the filter asks for headers, so messages
			// loaded without that flag carry no header data.
			if(filter.getGetHeaders()) {
				messagePropSet.add(internetHeadersProperty);
			}
		
			if (null != id) {
				List<ItemId> itemIds = new ArrayList<ItemId>();
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = this.service.bindToItems(itemIds, messagePropSet);
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					EmailMessage message = (EmailMessage) getItemResponse.getItem();
					messages.add(EWSUtils.createCFMessage(message));
				}
			} else {
				// getFolderId(ExchangeMessage) decides where the search runs: the filter's folder
				// id first, then its folder path, then the target mailbox's Inbox.
				SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);
				FolderId parentFolder = getFolderId(filter);
				// maxRows is an Integer in this filter, so an unset value makes intValue throw
				// NullPointerException, which reaches the caller as errorGettingMessages.
				if (filter.getMaxRows().intValue() == -1) {
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults<Item> results;
					do {
						// Unlike getAppointments, these search pages keep the default property
						// set, and each hit is still bound again with the local messagePropSet
						// before conversion.
						ItemView itemView = new ItemView(defaultPageSize, offset);
						if (0 == searchFilter.getCount()) {
							results = this.service.findItems(parentFolder, itemView);
						} else {
							results = this.service.findItems(parentFolder, searchFilter, itemView);
						}
						Iterator<Item> iterator = results.iterator();
						while (iterator.hasNext()) {
							EmailMessage message = (EmailMessage) iterator.next();
							messages.add(EWSUtils.createCFMessage(EmailMessage.bind(this.service, message.getId(), messagePropSet)));
						}
						offset += results.getItems().size();
					} while (results.getItems().size() == defaultPageSize);
				} else {
					FindItemsResults<Item> results;
					ItemView itemView = new ItemView(filter.getMaxRows().intValue());
					if (0 == searchFilter.getCount()) {
						results = this.service.findItems(parentFolder, itemView);
					} else {
						results = this.service.findItems(parentFolder, searchFilter, itemView);
					}
					Iterator<Item> iterator = results.iterator();
					while (iterator.hasNext()) {
						EmailMessage message = (EmailMessage) iterator.next();
						messages.add(EWSUtils.createCFMessage(EmailMessage.bind(this.service, message.getId(), messagePropSet)));
					}
				}
			}
			return messages;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingMessages"), e);
		}
	}

	/**
	 * Resolves in this order: an explicit folder id is used as given; otherwise a folder path is
	 * resolved by display names with / as separator; otherwise the target mailbox's Inbox is used.
	 * MessageFilterInfo arguments come through this method too.
	 */
	private FolderId getFolderId(ExchangeMessage filter)
			throws Exception {
		String folderId = filter.getFolderId();
		if (null != folderId) {
			return new FolderId(folderId);
		}
		String folderPath = filter.getFolder();
		if (null == folderPath) {
			return getFolderIdForWellKnownFolderName(WellKnownFolderName.Inbox,this.delegateMailbox);
		}
		return getFolderId(folderPath, "/");
	}

	/**
	 * Resolves a display-name path. "Search Folders" on its own gives the search-folders root. A
	 * path that starts with it walks the remaining segments from that root. Any other path walks
	 * every segment from the message-folder root. Example: "Inbox/Reports" finds Inbox under the
	 * root, then Reports under Inbox, one request per segment. pathSeparatorRegex is passed to
	 * split as a regular expression.
	 */
	private FolderId getFolderId(String folder, String pathSeparatorRegex)
			throws Exception {
		if (SEARCH_FOLDERS.equalsIgnoreCase(folder)) {
			return Folder.bind(this.service, getFolderIdForWellKnownFolderName(WellKnownFolderName.SearchFolders,this.delegateMailbox)).getId();
		}

		// The prefix test ignores case, so "search folders/Unread" also matches. Segment 0 is
		// skipped in the loop because it names the root that is already bound.
		if (folder.toUpperCase().startsWith(SEARCH_FOLDERS.toUpperCase() + pathSeparatorRegex)) {
			String[] folderNames = folder.split(pathSeparatorRegex);
			Folder parentFolder = Folder.bind(this.service, getFolderIdForWellKnownFolderName(WellKnownFolderName.SearchFolders,this.delegateMailbox));

			for (int i = 1; i < folderNames.length; ++i) {
				String folderName = folderNames[i];
				parentFolder = getSpecifiedSubFolder(parentFolder, folderName);
			}

			return parentFolder.getId();
		}

		// Each segment narrows the search to the children of the folder found for the previous
		// segment; a segment that matches nothing throws from getSpecifiedSubFolder.
		String[] folderNames = folder.split(pathSeparatorRegex);
		Folder parentFolder = Folder.bind(this.service, getFolderIdForWellKnownFolderName(WellKnownFolderName.MsgFolderRoot,this.delegateMailbox));
		for (String folderName : folderNames) {
			parentFolder = getSpecifiedSubFolder(parentFolder, folderName);
		}
		return parentFolder.getId();
	}

	/**
	 * Searches only the direct children of parentFolder for a display name equal to folderName,
	 * trimmed and ignoring case, and asks for a single result. No match throws, naming both the
	 * folder and the parent's display name. When several folders match, the one returned is used.
	 */
	private Folder getSpecifiedSubFolder(Folder parentFolder, String folderName)
			throws Exception, ServiceLocalException {
		FolderView view = new FolderView(1);
		FindFoldersResults findFoldersResults = parentFolder.findFolders(createSubFolderDisplayNameFilter(folderName.trim()), view);
		if (0 == findFoldersResults.getTotalCount()) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorInvalidFolderPath",
						new Object[] { folderName, parentFolder.getDisplayName() }));
		}
		return findFoldersResults.getFolders().get(0);
	}

	/**
	 * ContainsSubstring combined with FullString containment compares the whole display name, and
	 * IgnoreCase lets "inbox" match "Inbox".
	 */
	private SearchFilter createSubFolderDisplayNameFilter(String folderName) {
		SearchFilter.ContainsSubstring filter = new SearchFilter.ContainsSubstring();
		filter.setPropertyDefinition(FolderSchema.DisplayName);
		filter.setValue(folderName);
		filter.setComparisonMode(ComparisonMode.IgnoreCase);
		filter.setContainmentMode(ContainmentMode.FullString);
		return filter;
	}

	/**
	 * A null or blank name lists the target mailbox's message-folder root. Any other name is
	 * resolved as a /-separated path. The name is passed on unchanged so that child paths are
	 * built relative to it.
	 */
	public ArrayList getSubFolders(String folderName, boolean recurse)
			throws Throwable {
		try {
			FolderId folderId;
			if ((null != folderName) && (0 != folderName.trim().length()))
				folderId = getFolderId(folderName, "/");
			else {
				if (null != this.delegateMailbox) {
					folderId = new FolderId(WellKnownFolderName.MsgFolderRoot, this.delegateMailbox);
				} else {
					folderId = new FolderId(WellKnownFolderName.MsgFolderRoot);
				}
			}

			return getSubFolders(folderName, folderId, recurse);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingSubFolders"), e);
		}
	}

	/**
	 * Lists at most 100 direct children per folder, since a single FolderView(100) request is made
	 * without further pages. Each child gets its display name, a path, a size read through a
	 * second bind, and, when recurse is set and it has children, its own child list built the same
	 * way. Example: under a blank root, Inbox gets path "Inbox" and its child Reports gets
	 * "Inbox/Reports".
	 */
	private ArrayList getSubFolders(String folderName, FolderId folderId, boolean recurse)
			throws Exception {
		ArrayList<ExchangeFolderInfo> exchangeFolders = new ArrayList<ExchangeFolderInfo>();
		Folder serverFolder = Folder.bind(this.service, folderId);
		FindFoldersResults foldersResults = serverFolder.findFolders(new FolderView(100));
		ArrayList<Folder> folders = foldersResults.getFolders();
		for (Folder folder : folders) {
			ExchangeFolderInfo folderInfo = new ExchangeFolderInfo();
			folderInfo.setFolderName(folder.getDisplayName());
			String folderPath;
			if ((null != folderName) && (folderName.trim().length() > 0))
				folderPath = folderName + "/" + folder.getDisplayName();
			else {
				folderPath = folder.getDisplayName();
			}
			folderInfo.setFolderPath(folderPath);

			Folder folderForSize = Folder.bind(this.service, folder.getId(), new PropertySet(BasePropertySet.IdOnly,
																	new PropertyDefinitionBase[] {
																		folderSizeProperty
																	}));

			// The Long property is taken as the first extended property of the folder bound just
			// above and parsed through its string form. A value above Integer.MAX_VALUE makes
			// parseInt throw, which reaches the caller as errorGettingSubFolders.
			folderInfo.setFolderSize(Integer.parseInt(String.valueOf(folderForSize.getExtendedPropertiesForService()
														.getPropertyAtIndex(0).getValue())));

			// Recursion passes the path built so far, so nested paths grow by one "/" segment per
			// level. Each level makes its own find request plus one size bind per child.
			if ((recurse) && (folder.getChildFolderCount() > 0)) {
				folderInfo.setSubFolders(getSubFolders(folderPath, folder.getId(), true));
			}
			exchangeFolders.add(folderInfo);
		}
		return exchangeFolders;
	}

	/**
	 * A null uid returns null. Otherwise only the task's attachment collection is bound and
	 * converted by getAttachments.
	 */
	public ArrayList getTaskAttachments(String uid, boolean getContent) throws Throwable {
		try {
			if (uid == null) {
				return null;
			}
			Task task = Task.bind(this.service, new ItemId(uid), new PropertySet(BasePropertySet.IdOnly,
																new PropertyDefinitionBase[] {
																	TaskSchema.Attachments
																}));
			ArrayList<ExchangeAttachment> result = new ArrayList<ExchangeAttachment>();
			getAttachments(task, result);
			return result;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAttachmentsFromTask"), e);
		}
	}

	/**
	 * Ids are bound in one batch with first-class properties. Searched tasks are bound again with
	 * the library's default property set. Conversion goes through EWSUtils.createCFTask, which
	 * also receives this connection. The paged mode follows the same 100-item stop rule as
	 * getAppointments.
	 */
	public ArrayList getTasks(TaskFilterInfo filter) throws Throwable {
		try {
			ArrayList<ExchangeTask> tasks = new ArrayList<ExchangeTask>();
			String id = filter.getId();
			if (null != id) {
				List<ItemId> itemIds = new ArrayList<ItemId>();
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = this.service.bindToItems(itemIds, PropertySet.FirstClassProperties);
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					Task task = (Task) getItemResponse.getItem();
					tasks.add(EWSUtils.createCFTask(this, task));
				}
			} else {
				SearchFilter.SearchFilterCollection searchFilter = (SearchFilter.SearchFilterCollection) EWSUtils.createSearchFilter(filter);
				if (filter.getMaxRows() == -1) {
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults<Item> results;
					do {
						ItemView itemView = new ItemView(defaultPageSize, offset);
						if (0 == searchFilter.getCount()) {
							results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks,this.delegateMailbox),
										itemView);
						} else {
							results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks,this.delegateMailbox),
										searchFilter, itemView);
						}
						Iterator<Item> iterator = results.iterator();
						while (iterator.hasNext()) {
							Task task = (Task) iterator.next();
							tasks.add(EWSUtils.createCFTask(this, Task.bind(this.service, task.getId())));
						}
						offset += results.getItems().size();
					} while (results.getItems().size() == defaultPageSize);
				} else {
					FindItemsResults<Item> results;
					ItemView itemView = new ItemView(filter.getMaxRows());
					if (0 == searchFilter.getCount()) {
						results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks,this.delegateMailbox),
									itemView);
					} else {
						results = this.service.findItems(getFolderIdForWellKnownFolderName(WellKnownFolderName.Tasks,this.delegateMailbox),
									searchFilter, itemView);
					}

					Iterator<Item> iterator = results.iterator();
					while (iterator.hasNext()) {
						Task task = (Task) iterator.next();
						tasks.add(EWSUtils.createCFTask(this, Task.bind(this.service, task.getId())));
					}
				}
			}
			return tasks;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingTasks"), e);
		}
	}

	public boolean isOpen() {
		return this.isOpen;
	}

	/**
	 * Sets the credentials, decides whether requests must target another mailbox, and then probes
	 * the connection by binding the target Inbox with ids only. It must run before the other
	 * operations: credentials are set nowhere else, and delegateMailbox stays null until this
	 * method sets it.
	 */
	public void login() throws Throwable {
		ExchangeLoginInfo loginInfo = getLoginInfo();
		String mailBoxName = loginInfo.getMailBoxName();
		String mailId = loginInfo.getMailId();
		String userPassword = loginInfo.getUserPassword();

		this.service.setCredentials(new WebCredentials(mailId, userPassword));
		int indexOf = mailId.indexOf("\\");
		if (((-1 == indexOf) && (false == mailBoxName.equalsIgnoreCase(mailId)))
			|| ((-1 != indexOf) && (false == mailId.substring(indexOf + 1).equals(mailBoxName)))) {

			NameResolutionCollection collection = this.service.resolveName(mailBoxName);

			if (0 == collection.getCount()) {
				throw new EWSException(RB.getString(this, "EWSConnection.delegateMailBoxIdCannotBeResolved", new Object[] { loginInfo.getMailBoxName() }));
			}
			// When the name is ambiguous, only the first resolution is used; its address and
			// routing type form the delegate mailbox.
			NameResolution nameResolution = collection.nameResolutionCollection(0);
			this.delegateMailbox = new Mailbox(nameResolution.getMailbox().getAddress(), nameResolution.getMailbox().getRoutingType());
		} 
		// The handlers are tried in this order. An HTTP-level failure reports a refused connection
		// naming the host, a request failure reports access denied, and any other failure reports
		// invalid credentials.
		try {
			Folder.bind(this.service, getFolderIdForWellKnownFolderName(WellKnownFolderName.Inbox,this.delegateMailbox), PropertySet.IdOnly);
		} catch (EWSHttpException e) {
			throw new EWSException(RB.getString(this, "EWSConnection.Connectionrefused", new Object[] { loginInfo.getExchangeHost() }), e);
		}catch(ServiceRequestException e) {
			throw new EWSException(RB.getString(this, "EWSConnection.AccessDenied"), e);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.invalidCredentials"),e);
		}
	}

	/**
	 * Only the credentials are cleared; delegateMailbox keeps the value set by the last login.
	 */
	public void logoff() {
		this.service.setCredentials(null);
	}

	/**
	 * Returns silently when the appointment or its id is null. The stored appointment is loaded
	 * with appointmentPropSet, EWSUtils.setNonNullValues copies apt's non-null fields onto it, and
	 * one update sends the changes, to all attendees when sendNotification is true.
	 */
	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, boolean sendNotification)
			throws Throwable {
		try {
			if ((apt == null) || (apt.getId() == null)) {
				return;
			}
			Appointment appointment = Appointment.bind(this.service, new ItemId(apt.getId()), appointmentPropSet);
			EWSUtils.setNonNullValues(appointment, apt);
			if (sendNotification) {
				appointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendOnlyToAll);
			} else {
				appointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingAppointment"), e);
		}
	}

	/**
	 * Goes through modifyAppointments with apt's own id as the only uid, so attachments are
	 * handled there. A null apt throws NullPointerException here, outside any wrapping.
	 */
	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, String[] attachedFileNames,
			Object[] attachedFileContents, boolean sendNotification)
			throws Throwable {
		modifyAppointments(filterInfo, new String[] { apt.getId() }, apt, attachedFileNames, attachedFileContents, sendNotification);
	}

	/**
	 * Loads all uids in one batch and fails before any change when the batch result is Error. The
	 * same apt values and files are then applied to each appointment, and each is updated in a
	 * request of its own. A failure partway leaves the earlier appointments already updated.
	 */
	public void modifyAppointments(AppointmentFilterInfo filterInfo, String[] uids, ExchangeAppointment apt,
			String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification)
			throws Throwable {
		try {
			List<ItemId> itemIds = new ArrayList<ItemId>();
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			// Same fields as appointmentPropSet, plus the attachment collection that
			// addItemAttachments appends to.
			PropertySet propSet = new PropertySet(BasePropertySet.IdOnly, new PropertyDefinitionBase[] {
				AppointmentSchema.Organizer,
				AppointmentSchema.Body,
				AppointmentSchema.RequiredAttendees,
				AppointmentSchema.OptionalAttendees,
				AppointmentSchema.Subject,
				AppointmentSchema.Location,
				AppointmentSchema.Resources,
				AppointmentSchema.Start,
				AppointmentSchema.End,
				AppointmentSchema.DateTimeReceived,
				AppointmentSchema.Duration,
				AppointmentSchema.Importance,
				AppointmentSchema.Sensitivity,
				AppointmentSchema.HasAttachments,
				AppointmentSchema.AppointmentType,
				AppointmentSchema.IsAllDayEvent,
				AppointmentSchema.LastModifiedTime,
				AppointmentSchema.IsFromMe,
				AppointmentSchema.ReminderMinutesBeforeStart,
				AppointmentSchema.Categories,
				AppointmentSchema.DateTimeReceived,
				isRecurringProperty,
				AppointmentSchema.Attachments
			});
			ServiceResponseCollection<GetItemResponse> results = this.service.bindToItems(itemIds, propSet);
			checkResponseResult(results);		
			
			for (GetItemResponse response : results) {
				Appointment oldApt = (Appointment) response.getItem();
				EWSUtils.setNonNullValues(oldApt, apt);
				addItemAttachments(oldApt, attachedFileNames, attachedFileContents);
				if (sendNotification) {
					oldApt.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendOnlyToAll);
				} else {
					oldApt.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
				}
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingAppointments"), e);
		}
	}

	/**
	 * Binds the contact with the library's default property set, copies non-null values, appends
	 * the files, and saves everything with one update.
	 */
	public void modifyContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents)
			throws Throwable {
		try {
			Contact oldContact = Contact.bind(this.service, new ItemId(ct.getId()));
			EWSUtils.setNonNullValues(oldContact, ct);
			addItemAttachments(oldContact, attachedFileNames, attachedFileContents);
			oldContact.update(ConflictResolutionMode.AutoResolve);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingContact"), e);
		}
	}

	/**
	 * Applies the same contact values to every uid. After one batch bind with first-class
	 * properties, each contact is updated in a separate request.
	 */
	public void modifyContacts(String[] uids, ExchangeContact contact) throws Throwable {
		try {
			List<ItemId> itemIds = new ArrayList<ItemId>();
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> results = this.service.bindToItems(itemIds, PropertySet.FirstClassProperties);
			checkResponseResult(results);
			for (GetItemResponse response : results) {
				Contact oldContact = (Contact) response.getItem();
				EWSUtils.setNonNullValues(oldContact, contact);
				oldContact.update(ConflictResolutionMode.AutoResolve);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingContacts"), e);
		}
	}

	/**
	 * Returns silently when the message or its id is null. The stored message is loaded with the
	 * static messagePropSet, changed with the non-null values of msg, and saved.
	 */
	@Override
	public void modifyMessage(ExchangeMessage msg) throws Throwable {
		try {
			if ((null == msg) || (null == msg.getId())) {
				return;
			}
			EmailMessage message = EmailMessage.bind(this.service, new ItemId(msg.getId()), messagePropSet);
			if (null == message) {
				throw new EWSException("Could not find the message with UID : " + msg.getId());
			}
			EWSUtils.setNonNullValues(message, msg);
			message.update(ConflictResolutionMode.AutoResolve);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingMessage"), e);
		}
	}

	/**
	 * Same as the one-argument modifyMessage, plus the files appended to the loaded attachment
	 * collection before the single update.
	 */
	@Override
	public void modifyMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents)
			throws Throwable {
		try {
			if ((null == msg) || (null == msg.getId())) {
				return;
			}
			EmailMessage message = EmailMessage.bind(this.service, new ItemId(msg.getId()), messagePropSet);
			if (null == message) {
				throw new EWSException("Could not find the message with UID : " + msg.getId());
			}
			EWSUtils.setNonNullValues(message, msg);
			addItemAttachments(message, attachedFileNames, attachedFileContents);
			message.update(ConflictResolutionMode.AutoResolve);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingMessage"), e);
		}
	}

	/**
	 * The task's id may hold several comma-separated ids. All of them are loaded in one batch and
	 * receive the same values. A null or blank id returns without any request. This
	 * setNonNullValues overload also receives this connection.
	 */
	public void modifyTask(ExchangeTask task) throws Throwable {
		try {
			String id = task.getId();
			if ((null == id) || (id.trim().length() == 0)) {
				return;
			}
			List<ItemId> itemIds = new ArrayList<ItemId>();
			String[] uids = id.split("\\,");
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> tasks = this.service.bindToItems(itemIds, PropertySet.FirstClassProperties);
			checkResponseResult(tasks);

			for (GetItemResponse getItemResponse : tasks) {
				Task serverTask = (Task) getItemResponse.getItem();
				EWSUtils.setNonNullValues(this, serverTask, task);
				serverTask.update(ConflictResolutionMode.AutoResolve);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingTask"), e);
		}
	}

	/**
	 * Same as modifyTask, plus the files appended to every task before its update. Failures report
	 * errorModifyingTasks rather than errorModifyingTask.
	 */
	public void modifyTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents)
			throws Throwable {
		try {
			String id = task.getId();
			if ((null == id) || (id.trim().length() == 0)) {
				return;
			}
			List<ItemId> itemIds = new ArrayList<ItemId>();
			String[] uids = id.split("\\,");
			for (String uid : uids) {
				itemIds.add(new ItemId(uid));
			}
			ServiceResponseCollection<GetItemResponse> tasks = this.service.bindToItems(itemIds, PropertySet.FirstClassProperties);
			checkResponseResult(tasks);

			for (GetItemResponse getItemResponse : tasks) {
				Task serverTask = (Task) getItemResponse.getItem();
				EWSUtils.setNonNullValues(this, serverTask, task);
				addItemAttachments(serverTask, attachedFileNames, attachedFileContents);
				serverTask.update(ConflictResolutionMode.AutoResolve);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingTasks"), e);
		}
	}

	/**
	 * Resolves the destination path first, so an unknown destination fails before any search runs.
	 * Messages are then selected as in getMessages, fetching ids only, and moved one request at a
	 * time. A failure partway leaves the earlier messages already moved.
	 */
	@Override
	public void moveMessages(MessageFilterInfo filter, String destinationFolder)
			throws Throwable {
		try {
			FolderId folderId = getFolderId(destinationFolder, "/");

			ArrayList<EmailMessage> messages = new ArrayList<EmailMessage>();
			String id = filter.getId();
			if (null != id) {
				List<ItemId> itemIds = new ArrayList<ItemId>();
				String[] splits = id.split("\\,");
				for (String uid : splits) {
					itemIds.add(new ItemId(uid));
				}
				ServiceResponseCollection<GetItemResponse> collection = this.service.bindToItems(itemIds, PropertySet.IdOnly);
				checkResponseResult(collection);
				for (GetItemResponse getItemResponse : collection) {
					EmailMessage message = (EmailMessage) getItemResponse.getItem();
					messages.add(message);
				}
			} else {
				SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);
				FolderId parentFolder = getFolderId(filter);
				if (filter.getMaxRows().intValue() == -1) {
					int defaultPageSize = 100;
					int offset = 0;
					FindItemsResults<Item> results;
					do {
						ItemView itemView = new ItemView(defaultPageSize, offset);
						itemView.setPropertySet(PropertySet.IdOnly);
						if (0 == searchFilter.getCount()) {
							results = this.service.findItems(parentFolder, itemView);
						} else {
							results = this.service.findItems(parentFolder, searchFilter, itemView);
						}
						Iterator<Item> iterator = results.iterator();
						while (iterator.hasNext()) {
							EmailMessage message = (EmailMessage) iterator.next();
							messages.add(message);
						}
						offset += results.getItems().size();
					} while (results.getItems().size() == defaultPageSize);
				} else {
					FindItemsResults<Item> results;
					ItemView itemView = new ItemView(filter.getMaxRows().intValue());
					itemView.setPropertySet(PropertySet.IdOnly);
					if (0 == searchFilter.getCount()) {
						results = this.service.findItems(parentFolder, itemView);
					} else {
						results = this.service.findItems(parentFolder, searchFilter, itemView);
					}
					Iterator<Item> iterator = results.iterator();
					while (iterator.hasNext()) {
						EmailMessage message = (EmailMessage) iterator.next();
						messages.add(message);
					}
				}
			}
			for (EmailMessage emailMessage : messages) {
				emailMessage.move(folderId);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorMovingMessages"), e);
		}
	}

	/**
	 * responseCode 2 accepts tentatively, 4 declines, and 3 or any other value accepts. The body
	 * is replaced with responseMessage only when a response is actually sent.
	 */
	public void responseToMeetingRequest(String uid, int responseCode, boolean sendResponse, String responseMessage)
			throws Throwable {
		try {
			Appointment appointment = Appointment.bind(this.service, new ItemId(uid));
			if (sendResponse) {
				appointment.setBody(MessageBody.getMessageBodyFromText(responseMessage));
			}
			switch (responseCode) {
				case 2:
					appointment.acceptTentatively(sendResponse);
					break;
				case 4:
					appointment.decline(sendResponse);
					break;
				case 3:
				default:
					appointment.accept(sendResponse);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorRespondingToRequest"), e);
		}
	}

	/**
	 * EWSUtils builds the folder from the caller's info. It is saved under parentFolderId, and its
	 * new unique id is written back into folder.
	 */
	public void createFolder(String parentFolderId, ExchangeFolderExtendedInfo folder)
			throws Throwable {
		try {
			Folder serverFolder = EWSUtils.createServerFolder(this.service, folder);
			serverFolder.save(new FolderId(parentFolderId));
			folder.setId(serverFolder.getId().getUniqueId());
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCreatingFolder",
						new Object[] { folder.getDisplayName() }), e);
		}
	}

	/**
	 * needsResolution decides whether folderIdentifier is a path, resolved with pathSeparatorRegex
	 * through getFolderId, or a folder id used as given.
	 */
	public ExchangeFolder getExchangeFolderInfo(String folderIdentifier, boolean needsResolution,
														String pathSeparatorRegex) {
		try {
			FolderId uid;
			if (needsResolution) {
				uid = getFolderId(folderIdentifier, pathSeparatorRegex);
			} else {
				uid = new FolderId(folderIdentifier);
			}
			Folder folder = Folder.bind(this.service, uid);
			return EWSUtils.createCFFolderInfo(this.service, folder);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingFolder", new Object[] { folderIdentifier }),
						e);
		}
	}

	/**
	 * Resolves the folder the same way as getExchangeFolderInfo but converts it with
	 * EWSUtils.createCFExtendedFolderInfo.
	 */
	public ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String folderIdentifier, boolean needsResolution,
																String pathSeparatorRegex) {
		FolderId uid;
		try {
			if (needsResolution) {
				uid = getFolderId(folderIdentifier, pathSeparatorRegex);
			} else {
				uid = new FolderId(folderIdentifier);
			}
			
			Folder folder = Folder.bind(this.service, uid);
			return EWSUtils.createCFExtendedFolderInfo(this.service, folder);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingFolder", new Object[] { folderIdentifier }),
						e);
		}
	}

	/**
	 * Lists the direct children of parentFolderId: 100 per page when maxRows is -1, otherwise one
	 * page of at most maxRows. Each child is bound again for conversion. createSearchFilter runs
	 * before the try, so its exceptions are not reported as errorGettingSubFolder.
	 */
	public ArrayList getSubFolders(String parentFolderId, FolderFilterInfo filter) {
		ArrayList<ExchangeFolder> subFolders = new ArrayList<ExchangeFolder>();
		SearchFilter.SearchFilterCollection searchFilter = EWSUtils.createSearchFilter(filter);
		try {
			if (filter.getMaxRows() == -1) {
				int defaultPageSize = 100;
				int offset = 0;
				FindFoldersResults results;
				do {
					FolderView itemView = new FolderView(defaultPageSize, offset);
					if (0 == searchFilter.getCount()) {
						results = this.service.findFolders(new FolderId(parentFolderId), itemView);
					} else {
						results = this.service.findFolders(new FolderId(parentFolderId), searchFilter, itemView);
					}
					Iterator<Folder> iterator = results.iterator();
					while (iterator.hasNext()) {
						Folder folder = iterator.next();
						subFolders.add(EWSUtils.createCFExtendedFolderInfo(this.service, Folder.bind(this.service, folder.getId())));
					}
					offset += results.getFolders().size();
				} while (results.getFolders().size() == defaultPageSize);
			} else {
				FolderView itemView = new FolderView(filter.getMaxRows());
				FindFoldersResults results;
				if (0 == searchFilter.getCount()) {
					results = this.service.findFolders(new FolderId(parentFolderId), itemView);
				} else {
					results = this.service.findFolders(new FolderId(parentFolderId), searchFilter, itemView);
				}

				Iterator<Folder> iterator = results.iterator();
				while (iterator.hasNext()) {
					Folder folder = iterator.next();
					subFolders.add(EWSUtils.createCFExtendedFolderInfo(this.service, Folder.bind(this.service, folder.getId())));
				}
			}
			return subFolders;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingSubFolder"), e);
		}
	}

	/**
	 * Returns the unique id read from the bound source folder after copy has run.
	 */
	public String copyFolder(String sourceFolderId, String destinationFolderId) {
		try {
			Folder sourceFolder = Folder.bind(this.service, new FolderId(sourceFolderId));
			sourceFolder.copy(new FolderId(destinationFolderId));
			return sourceFolder.getId().getUniqueId();
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorCopyingFolder"), e);
		}
	}

	/**
	 * Binds and deletes each id in order. The first failure stops the loop, so the folders before
	 * it are already deleted. A type without a case of its own falls back to MoveToDeletedItems.
	 */
	public void deleteFolder(String[] folderIds, DeleteType type) {
		for (String folderId : folderIds) {
			try {
				Folder folder = Folder.bind(this.service, new FolderId(folderId));
				switch (type) {
					case HardDelete:
						folder.delete(DeleteMode.HardDelete);
						break;
					case SoftDelete:
						folder.delete(DeleteMode.SoftDelete);
						break;
					case MoveToDeletedItems:
						folder.delete(DeleteMode.MoveToDeletedItems);
						break;
					default:
						folder.delete(DeleteMode.MoveToDeletedItems);
				}
			} catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingFolder"), e);
			}
		}
	}

	/**
	 * Returns the unique id read from the bound source folder after move has run.
	 */
	public String moveFolder(String sourceFolderId, String destinationFolderId) {
		try {
			Folder sourceFolder = Folder.bind(this.service, new FolderId(sourceFolderId));
			sourceFolder.move(new FolderId(destinationFolderId));
			return sourceFolder.getId().getUniqueId();
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorMovingFolder"), e);
		}
	}

	/**
	 * Copies the non-null values of folder onto the bound server folder and saves them with a
	 * single update.
	 */
	public void updateFolder(String folderId, ExchangeFolderExtendedInfo folder) {
		try {
			Folder serverFolder = Folder.bind(this.service, new FolderId(folderId));
			EWSUtils.setNonNullValues(serverFolder, folder);
			serverFolder.update();
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorModifyingFolder"), e);
		}
	}

	/**
	 * deleteSubFolder is passed to the library together with the delete mode. Unlike deleteFolder,
	 * a type without a case of its own falls back to SoftDelete.
	 */
	public void emptyFolder(String folderId, DeleteType type, boolean deleteSubFolder) {
		try {
			Folder folder = Folder.bind(this.service, new FolderId(folderId));
			switch (type) {
				case HardDelete:
					folder.empty(DeleteMode.HardDelete, deleteSubFolder);
					break;
				case SoftDelete:
					folder.empty(DeleteMode.SoftDelete, deleteSubFolder);
					break;
				case MoveToDeletedItems:
					folder.empty(DeleteMode.MoveToDeletedItems, deleteSubFolder);
					break;
				default:
					folder.empty(DeleteMode.SoftDelete, deleteSubFolder);
			}
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorEmptyingFolder"), e);
		}
	}

	/**
	 * Converts each room-list address from the library into the package's own EmailAddress type
	 * through EWSUtils.
	 */
	public ArrayList getRoomList() {
		ArrayList<EmailAddress> roomList = new ArrayList<EmailAddress>();
		try {
			EmailAddressCollection roomLists = this.service.getRoomLists();
			for (microsoft.exchange.webservices.data.EmailAddress emailAddress : roomLists) {
				roomList.add(EWSUtils.createCFEmailAddress(emailAddress));
			}
			return roomList;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingRoomList"), e);
		}
	}

	/**
	 * Converts the caller's room-list address to the library type, asks for its rooms, and
	 * converts each result back.
	 */
	public ArrayList getRooms(EmailAddress emailAddress) {
		ArrayList<EmailAddress> roomList = new ArrayList<EmailAddress>();
		try {
			microsoft.exchange.webservices.data.EmailAddress serverEmailAddress = EWSUtils.createServerEmailAddress(emailAddress);
			Collection<microsoft.exchange.webservices.data.EmailAddress> rooms = this.service.getRooms(serverEmailAddress);
			for (microsoft.exchange.webservices.data.EmailAddress serverAddress : rooms) {
				roomList.add(EWSUtils.createCFEmailAddress(serverAddress));
			}
			return roomList;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingRooms",
						new Object[] { emailAddress.getAddress() }), e);
		}
	}

	/**
	 * Each attendee string becomes an AttendeeInfo before the try, so a failure there is not
	 * wrapped. The package's AvailabilityData value selects the library constant of the same name,
	 * with FreeBusy as the fallback.
	 */
	public CFUserAvailability getUserAvailability(List<String> attendees, Date startDate, Date endDate,
														AvailabilityData type) {
		List<AttendeeInfo> meetingAttendees = new ArrayList<AttendeeInfo>();
		for (String attendee : attendees) {
			meetingAttendees.add(AttendeeInfo.getAttendeeInfoFromString(attendee));
		}
		TimeWindow timeWindow = new TimeWindow(startDate, endDate);
		try {
			GetUserAvailabilityResults userAvailability;
			switch (type) {
				case FreeBusy:
					userAvailability = this.service.getUserAvailability(meetingAttendees, timeWindow,
										microsoft.exchange.webservices.data.AvailabilityData.FreeBusy);
					break;
				case Suggestions:
					userAvailability = this.service.getUserAvailability(meetingAttendees, timeWindow,
										microsoft.exchange.webservices.data.AvailabilityData.Suggestions);
					break;
				case FreeBusyAndSuggestions:
					userAvailability = this.service.getUserAvailability(meetingAttendees, timeWindow,
										microsoft.exchange.webservices.data.AvailabilityData.FreeBusyAndSuggestions);
					break;
				default:
					userAvailability = this.service.getUserAvailability(meetingAttendees, timeWindow,
										microsoft.exchange.webservices.data.AvailabilityData.FreeBusy);
			}
			return EWSUtils.createCFUserAvailability(userAvailability);
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingUserAvailability",
						new Object[] { attendees.toString() }), e);
		}
	}

	/**
	 * Reads the conversations of folderId in pages of 100 and keeps those that match filter.
	 * maxRows -1 means no limit. Otherwise reading stops as soon as maxRows matches are held, even
	 * in the middle of a page. Example: with maxRows 5 and matches at conversations 3, 40, 90, 150
	 * and 160, reading stops at 160, during the second page.
	 */
	public ArrayList getConversations(String folderId, CFConversationFilter filter) {
		ArrayList<CFConversation> cfConversations = new ArrayList<CFConversation>();
		try {
			FolderId uid = new FolderId(folderId);

			int defaultPageSize = 100;
			int offset = 0;
			Collection<Conversation> conversations;
			boolean recievedReqdNoOfConversations = false;
			do {
				ConversationIndexedItemView view = new ConversationIndexedItemView(defaultPageSize, offset);
				conversations = this.service.findConversation(view, uid);
				for (Conversation conversation : conversations) {
					CFConversation cfConversation = EWSUtils.createCFConversation(conversation);
					if (true == cfConversation.matchFilter(filter)) {
						cfConversations.add(cfConversation);
					}

					if ((filter.getMaxRows() != -1) && (cfConversations.size() == filter.getMaxRows())) {
						recievedReqdNoOfConversations = true;
						break;
					}
				}

				if (recievedReqdNoOfConversations) {
					break;
				}
				offset += conversations.size();
			} while (conversations.size() == defaultPageSize);
			return cfConversations;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingConversations"), e);
		}
	}

	/**
	 * Finds the conversations carrying conversationId by scanning the folder through
	 * getConversations, then copies their items from that folder to the destination. The first
	 * failure aborts the remaining copies.
	 */
	public void copyConversations(String conversationFolderId, String destinationFolderId, String conversationId) {

		CFConversationFilter conversationFilter = new CFConversationFilter();
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		Iterator iterator = conversations.iterator();
		while (iterator.hasNext()) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				conversation.getConversation().copyItemsInConversation(new FolderId(conversationFolderId),
						new FolderId(destinationFolderId));
			} catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorCopyingConversations"), e);
			}
		}
	}
	
	/**
	 * Same selection as copyConversations, but the items are moved out of conversationFolderId.
	 * The first failure stops the loop.
	 */
	public void moveConversations(String conversationFolderId, String destinationFolderId, String conversationId) {

		CFConversationFilter conversationFilter = new CFConversationFilter();
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		Iterator iterator = conversations.iterator();
		while (iterator.hasNext()) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				conversation.getConversation().moveItemsInConversation(new FolderId(conversationFolderId),
						new FolderId(destinationFolderId));
			} catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorMovingConversations"), e);
			}
		}
	}

	/**
	 * Same selection as copyConversations, then marks each matching conversation's items in
	 * conversationFolderId as read or unread.
	 */
	public void setReadStateToConversations(String conversationFolderId, String conversationId, boolean read) {

		CFConversationFilter conversationFilter = new CFConversationFilter();
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);
		Iterator iterator = conversations.iterator();
		while (iterator.hasNext()) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				conversation.getConversation().setReadStateForItemsInConversation(new FolderId(conversationFolderId), read);
			} catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorSettingReadStateToConversations"), e);
			}
		}
	}

	/**
	 * Same selection as copyConversations, then deletes each matching conversation's items in that
	 * folder. A type without a case of its own falls back to MoveToDeletedItems.
	 */
	public void deleteConversations(String conversationFolderId, String conversationId, DeleteType deleteType) {

		CFConversationFilter conversationFilter = new CFConversationFilter();
		conversationFilter.setId(conversationId);
		ArrayList conversations = getConversations(conversationFolderId, conversationFilter);

		Iterator iterator = conversations.iterator();
		while (iterator.hasNext()) {
			CFConversation conversation = (CFConversation) iterator.next();
			try {
				switch (deleteType) {
					case HardDelete:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.HardDelete);
						break;
					case SoftDelete:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.SoftDelete);
						break;
					case MoveToDeletedItems:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.MoveToDeletedItems);
						break;
					default:
						conversation.getConversation().deleteItems(new FolderId(conversationFolderId), DeleteMode.MoveToDeletedItems);
				}
			} catch (Exception e) {
				throw new EWSException(RB.getString(this, "EWSConnection.errorDeletingConversations"), e);
			}
		}
	}
	
	/**
	 * Converts both dates from local time to UTC with EWSUtils.normalizeDate, then asks for a
	 * calendar view of the target Calendar, which returns recurring appointments as separate
	 * occurrences within the window. Each occurrence is bound again with a local property set that
	 * adds ICalRecurrenceId to the usual appointment fields, and then converted.
	 */
	public ArrayList getAppointmentOccurences(Date startDate, Date endDate) throws Throwable {
		try {
			ArrayList<ExchangeAppointment> appointments = new ArrayList<ExchangeAppointment>();
			startDate = EWSUtils.normalizeDate("local2utc", startDate);
			endDate = EWSUtils.normalizeDate("local2utc", endDate);
			CalendarView calendarView = new CalendarView(startDate, endDate);
			FindItemsResults<Appointment> allOccurences = this.service.findAppointments(getFolderIdForWellKnownFolderName(WellKnownFolderName.Calendar, this.delegateMailbox), calendarView);
			Iterator<Appointment> iterator = allOccurences.iterator();
			PropertySet appointmentPropSet = new PropertySet (BasePropertySet.IdOnly, new PropertyDefinitionBase[] {
				AppointmentSchema.Organizer,
				AppointmentSchema.Body,
				AppointmentSchema.RequiredAttendees,
				AppointmentSchema.OptionalAttendees,
				AppointmentSchema.Subject,
				AppointmentSchema.Location,
				AppointmentSchema.Resources,
				AppointmentSchema.Start,
				AppointmentSchema.End,
				AppointmentSchema.DateTimeReceived,
				AppointmentSchema.Duration,
				AppointmentSchema.Importance,
				AppointmentSchema.Sensitivity,
				AppointmentSchema.HasAttachments,
				AppointmentSchema.AppointmentType,
				AppointmentSchema.IsAllDayEvent,
				AppointmentSchema.LastModifiedTime,
				AppointmentSchema.IsFromMe,
				AppointmentSchema.ReminderMinutesBeforeStart,
				AppointmentSchema.Categories,
				AppointmentSchema.DateTimeReceived,
				AppointmentSchema.ICalRecurrenceId,
				isRecurringProperty
			});
			while(iterator.hasNext()) {
				Appointment appointment = iterator.next();
				appointments.add(EWSUtils.createCFAppointment(Appointment
									.bind(this.service, appointment.getId(), appointmentPropSet)));
			}
			return appointments;
		} catch (Exception e) {
			throw new EWSException(RB.getString(this, "EWSConnection.errorGettingAppointments"), e);
		}
	}
}
