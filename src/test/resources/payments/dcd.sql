insert into Instance (id, type) values (9181405000, (select id from Type where name = 'DcdDeclaration'))
insert into DcdDeclaration (id, declarationDate, currencyExchangeEURCurrency, currencyExchangeUSDCurrency, declarantCode, declarantName) values (9181405000, '2019-06-03', 2.3, 2.05, '100000001', 'ООО Тест')
insert into Ware (id, declaration, wareIndex, description, nomenclatureCode, countryAlpha2, customCost, quantity) values (9181405001, 9181405000, 1, 'Брюки', '6203420000', 'CN', 1000, 10), (9181405002, 9181405000, 2, 'Ботинки', '6403990000', 'CN', 2000, 20)
