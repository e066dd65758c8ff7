insert into Instance (id, type) values (9182404000, (select id from Type where name = 'Declaration'))
insert into Declaration (id, declarationDate, declarantCode) values (9182404000, '2019-06-03', '100000001')
insert into Payment (id, declaration, modeCode, basis, rate, paymentSum, groupPayment, sortIndex) values (9182404011, 9182404000, '2010', 1000, 10, 100, 1, 1), (9182404012, 9182404000, '5010', 2200, 20, 440, 3, 2), (9182404013, 9182404000, '1010', null, 120, 120, 0, 3)
insert into CalculationDetails (id, declaration, paymentCode, "sum", currencyCode) values (9182404021, 9182404000, '2010', 100, '933')
