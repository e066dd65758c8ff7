package com.torvaren.customs.control.common;

import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.error.ControlError;

import java.util.List;
import java.util.Map;

import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

/**
 * Compares the person who fills in the document with the user's settings (the settings of the user
 * logged in, "user" in the map). Validate runs it first for every type that has controls. A field
 * is compared when the type has it and both values are filled; a difference is a warning, since
 * the document may be filled in for another person. The fields are the ones the settings fill in
 * (see epi.FillValuesFromSettings).
 */
public class UserSettingsControl extends AbstractControl {

	/**
	 * Setting name, field path, field name in the message.
	 */
	private static final String[][] FIELDS = {
		{"USER_SURNAME", "filler.surname", "Фамилия"},
		{"USER_NAME", "filler.name", "Имя"},
		{"USER_MIDDLENAME", "filler.middleName", "Отчество"},
		{"USER_POSITION", "filler.position", "Должность"},
		{"USER_PRDOCNUMBER", "filler.prDocNumber", "Номер доверенности"},
		{"USER_DOCNUMBER", "filler.number", "Номер документа, удостоверяющего личность"},
		{"AGENT_CONTRACT_NUMBER", "fillerContractNumber", "Номер договора с таможенным представителем"},
		{"AGENT_LICENSE_NUMBER", "fillerCertificateNumber.licenseNumber", "Номер свидетельства таможенного представителя"}
	};

	@Override
	public List<ControlError> validate(Map<String, Object> map, Type type, Instance in) {
		Instance user = (Instance) map.get("user");
		if (user == null) {
			return errors();
		}
		Map<String, String> settings = SetSettings.get((TypeFactory) map.get("_factory_"), user);
		for (String[] field : FIELDS) {
			// The TD declaration control compares the surname itself (with "userValues").
			if (map.containsKey("userValues") && "USER_SURNAME".equals(field[0])) {
				continue;
			}
			String setting = settings.get(field[0]);
			if (setting == null || setting.trim().length() == 0 || !Util.isAvailable(type, field[1])) {
				continue;
			}
			Object value = Util.get(in, field[1]);
			if (value instanceof String && ((String) value).trim().length() != 0
					&& !((String) value).trim().equalsIgnoreCase(setting.trim())) {
				registerWarning("Обратите внимание. Сведения в поле \"" + field[2] + "\" (" + value
						+ ") не совпадают со сведениями, указанными в разделе \"Настройки пользователя\" (" + setting + ").",
						field[1], "");
			}
		}
		return errors();
	}
}
